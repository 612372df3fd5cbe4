/*
 * Seeks the player to the fraction of the width where a tap lands. Taps are ignored while locked
 * or when neither durMs nor the player gives a positive duration.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer

internal class WatchScreenSeekTapHandler(
    private val exoPlayer: ExoPlayer,
    private val w: Float,
    private val locked: MutableState<Boolean>,
    private val durMs: MutableLongState,
    private val posMs: MutableLongState,
) : (Offset) -> Unit {
    override fun invoke(off: Offset) {
        if (locked.value) return
        val dur = durMs.longValue.takeIf { it > 0 } ?: exoPlayer.duration
        if (dur > 0) {
            // With w 500, a tap at x 100 on a 90000 ms clip targets 18000.
            val target = ((off.x.coerceIn(0f, w) / w) * dur).toLong()
            seekToMs(exoPlayer, durMs, posMs, target)
        }
    }
}
