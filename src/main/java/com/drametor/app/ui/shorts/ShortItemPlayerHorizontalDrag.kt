package com.drametor.app.ui.shorts

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun shortItemPlayerHorizontalDrag(
	scope: PointerInputScope,
	exoPlayer: ExoPlayer,
	durMs: MutableLongState,
	scrubMs: MutableState<Long?>,
	posMs: MutableLongState,
	progressPct: MutableState<Float>
) {
		// Width is at least 1 so an unmeasured zero-width bar can't divide by zero. It is read
		// once per detection run, so the handlers keep this value.
		val w = scope.size.width.toFloat().coerceAtLeast(1f)
		scope.detectHorizontalDragGestures(
			ShortItemPlayerDragStart(exoPlayer, durMs, w, scrubMs),
			ShortItemPlayerDragEnd(scrubMs, exoPlayer, durMs, posMs, progressPct),
			ShortItemPlayerDragCancel(scrubMs),
			ShortItemPlayerDragUpdate(exoPlayer, durMs, w, scrubMs)
		)
}

/** Loaded duration if positive, otherwise the player's; 0 when neither is known. */
internal fun totalDurationMs(exoPlayer: ExoPlayer, durMs: MutableLongState): Long {
	val fromState = durMs.longValue.takeIf { it > 0L }
	val fromExo = fromState ?: exoPlayer.duration
	// ExoPlayer reports an unknown duration as a negative constant, which is mapped to 0 here.
	return fromExo.takeIf { it > 0L } ?: 0L
}

/** Maps a horizontal position on the bar of width [w] to a playback position in ms. */
internal fun msForX(w: Float, exoPlayer: ExoPlayer, durMs: MutableLongState, x: Float): Long {
	val total = totalDurationMs(exoPlayer, durMs)
	if (total <= 0L) return 0L
	// Off-bar x is clamped, e.g. w=200, x=250 gives total and x=-5 gives 0.
	return ((x.coerceIn(0f, w) / w) * total).toLong()
}
