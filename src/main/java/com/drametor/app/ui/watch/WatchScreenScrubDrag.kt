/*
 * Turns horizontal drags across the seek area into a preview position and then a seek. Drag start
 * and each move write a millisecond target to scrubMs, but not while locked or while no duration
 * is known. Drag end seeks to that target through seekToMs and clears it, while cancel only clears
 * it.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun PointerInputScope.detectScrubDrag(
    locked: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    durMs: MutableLongState,
    scrubMs: MutableState<Long?>,
    posMs: MutableLongState,
) {
    // Clamped to at least 1 so msFor never divides by zero on an unmeasured width.
    val w = size.width.toFloat().coerceAtLeast(1f)
    detectHorizontalDragGestures(
        onDragStart = { offset ->
            if (!locked.value) {
                val dur = durationMs(exoPlayer, durMs)
                if (dur > 0) scrubMs.value = msFor(w, exoPlayer, durMs, offset.x)
            }
        },
        onDragEnd = {
            val s = scrubMs.value
            if (s != null) seekToMs(exoPlayer, durMs, posMs, s)
            scrubMs.value = null
        },
        onDragCancel = { scrubMs.value = null },
        onHorizontalDrag = { change, _ ->
            val dur = durationMs(exoPlayer, durMs)
            if (dur > 0 && !locked.value) scrubMs.value = msFor(w, exoPlayer, durMs, change.position.x)
        },
    )
}

/**
 * Uses the stored duration first, then the player's, and returns 0 when neither is positive.
 */
private fun durationMs(player: ExoPlayer, durMs: MutableLongState): Long =
    (durMs.longValue.takeIf { it > 0 } ?: player.duration).takeIf { it > 0 } ?: 0L

private fun msFor(w: Float, player: ExoPlayer, durMs: MutableLongState, x: Float): Long {
    val dur = durationMs(player, durMs)
    if (dur <= 0L) return 0L
    // With w 1000, x 250 and a duration of 60000, this gives 15000. An x past either edge is
    // clamped, giving 0 or the full duration.
    return ((x.coerceIn(0f, w) / w) * dur).toLong()
}
