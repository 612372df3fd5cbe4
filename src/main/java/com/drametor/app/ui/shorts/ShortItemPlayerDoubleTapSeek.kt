/*
 * Handles a double-tap on the player surface. It picks the direction from which half of the
 * pointer area was tapped, passes a ten-second delta to seekBy along with the shared scrub,
 * duration, position and progress states, and then shows a short flash label. A launched coroutine
 * clears that label after 650 ms.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Double-tap to seek ±10 s, only when double-tap seek is enabled.
 */
internal class ShortItemPlayerDoubleTapSeek(
    private val pointerScope: PointerInputScope,
    private val scope: CoroutineScope,
    private val dblSeek: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val scrubMs: MutableState<Long?>,
    private val durMs: MutableLongState,
    private val posMs: MutableLongState,
    private val progressPct: MutableState<Float>,
    private val seekFlash: MutableState<String?>,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        if (!dblSeek.value) return
        // Width is clamped to at least 1, so the half-width comparison still has a value to use
        // before layout gives the area a size.
        val w = pointerScope.size.width.toFloat().coerceAtLeast(1f)
        val delta = if (offset.x > w / 2) 10_000L else -10_000L
        seekBy(exoPlayer, scrubMs, durMs, posMs, progressPct, delta)
        seekFlash.value = if (delta > 0) "+10s" else "-10s"
        scope.launch {
            delay(650)
            seekFlash.value = null
        }
    }
}
