/*
 * Keeps the scrub preview in scrubMs following the pointer during a horizontal drag, so the
 * preview updates before the drag end commits a seek.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.media3.exoplayer.ExoPlayer

internal class ShortItemPlayerDragUpdate(
	private val exoPlayer: ExoPlayer,
	private val durMs: MutableLongState,
	private val w: Float,
	private val scrubMs: MutableState<Long?>
) : (PointerInputChange, Float) -> Unit {

	override fun invoke(change: PointerInputChange, dragAmount: Float) {
		// The absolute pointer x is used, for example w 200, x 50 and duration 60000 ms give
		// 15000.
		if (totalDurationMs(exoPlayer, durMs) > 0L) scrubMs.value = msForX(w, exoPlayer, durMs, change.position.x)
	}
}
