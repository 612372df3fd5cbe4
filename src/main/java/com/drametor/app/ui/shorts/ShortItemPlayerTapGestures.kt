/*
 * Installs tap-to-seek on a pointer input area, where a tap's x relative to the area width becomes
 * a seek through ShortItemPlayerTapSeek.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun shortItemPlayerTapGestures(
	scope: PointerInputScope,
	exoPlayer: ExoPlayer,
	durMs: MutableLongState,
	posMs: MutableLongState,
	progressPct: MutableState<Float>
) {
		// Floored at 1 so the x / w division never divides by zero, and read once, so the tap
		// handler keeps this width.
		val w = scope.size.width.toFloat().coerceAtLeast(1f)
		scope.detectTapGestures(
			onTap = ShortItemPlayerTapSeek(exoPlayer, w, durMs, posMs, progressPct)
		)
}
