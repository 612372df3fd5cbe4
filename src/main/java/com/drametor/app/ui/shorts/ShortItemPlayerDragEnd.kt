/*
 * Finishes a horizontal drag: any pending scrub position is passed to seekTo along with the shared
 * duration, position and progress states.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class ShortItemPlayerDragEnd(
	private val scrubMs: MutableState<Long?>,
	private val exoPlayer: ExoPlayer,
	private val durMs: MutableLongState,
	private val posMs: MutableLongState,
	private val progressPct: MutableState<Float>
) : () -> Unit {

	override fun invoke() {
		scrubMs.value?.let { seekTo(exoPlayer, durMs, posMs, progressPct, it) }
		// Cleared even when it was already null, so the preview ends.
		scrubMs.value = null
	}
}
