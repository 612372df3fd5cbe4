/*
 * Begins a scrub by mapping the touch x through msForX to a millisecond preview in scrubMs.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer

internal class ShortItemPlayerDragStart(
	private val exoPlayer: ExoPlayer,
	private val durMs: MutableLongState,
	private val w: Float,
	private val scrubMs: MutableState<Long?>
) : (Offset) -> Unit {

	override fun invoke(offset: Offset) {
		// With no positive duration known, scrubMs is left unchanged, so the drag may later seek
		// nowhere.
		if (totalDurationMs(exoPlayer, durMs) > 0L) scrubMs.value = msForX(w, exoPlayer, durMs, offset.x)
	}
}
