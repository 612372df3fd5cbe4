/*
 * Commits a swipe seek. If the mode is still "seek" and a scrub target exists, it hands that
 * target to seekToMs. In every case it then clears scrubMs and resets the swipe mode.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerSwipeSeekEnd(
    private val swipeMode: MutableState<String?>,
    private val scrubMs: MutableState<Long?>,
    private val exoPlayer: ExoPlayer,
    private val durMs: MutableLongState,
    private val posMs: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        if (this.swipeMode.value == "seek") {
            val target = this.scrubMs.value
            if (target != null) seekToMs(
                player = this.exoPlayer,
                playerDurOverride = this.durMs,
                playerPos = this.posMs,
                ms = target
            )
        }
        this.scrubMs.value = null
        this.swipeMode.value = ""
    }
}
