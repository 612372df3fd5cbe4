/*
 * Seeks the player to the tapped fraction of the duration, updating the shared position and
 * progress states through seekTo.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer

internal class ShortItemPlayerTapSeek(
	private val exoPlayer: ExoPlayer,
	private val w: Float,
	private val durMs: MutableLongState,
	private val posMs: MutableLongState,
	private val progressPct: MutableState<Float>
) : (Offset) -> Unit {

	override fun invoke(offset: Offset) {
		// Prefers the loaded duration, otherwise the player's, and a non-positive value means no
		// seek.
		val dur = durMs.longValue.takeIf { it > 0L } ?: exoPlayer.duration
		if (dur > 0L) {
			// x is clamped to [0, w], for example w 400, x 100 and duration 80000 give 20000.
			val targetMs = (offset.x.coerceIn(0f, w) / w * dur).toLong()
			seekTo(exoPlayer, durMs, posMs, progressPct, targetMs)
		}
	}
}
