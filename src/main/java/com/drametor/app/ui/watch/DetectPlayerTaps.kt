package com.drametor.app.ui.watch

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

/**
 * Installs tap detection on the player surface. Single taps go to
 * [playerTapHandler] together with the surface width (at least 1 px),
 * so the handler can tell where on the surface the tap landed.
 */
internal suspend fun PointerInputScope.detectPlayerTaps(
    exoPlayer: ExoPlayer,
    locked: MutableState<Boolean>,
    durMs: MutableLongState,
    posMs: MutableLongState,
) {
    // Size is read once here; a 0 px surface (not yet measured) becomes 1 px so a tap-x / width
    // ratio stays finite.
    val w = size.width.toFloat().coerceAtLeast(1f)
    detectTapGestures(
        onTap = WatchScreenSeekTapHandler(
            exoPlayer = exoPlayer,
            w = w,
            locked = locked,
            durMs = durMs,
            posMs = posMs,
        )
    )
}
