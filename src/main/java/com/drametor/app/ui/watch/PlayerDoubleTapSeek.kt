/*
 * Handles a double tap on the player. It does nothing while the controls are locked or double-tap
 * seeking is off. Otherwise it uses the tap's horizontal position to pick a direction and passes a
 * ten-second offset to seekBy. It then sets a matching flash label and launches a coroutine that
 * hands the label's state to clearSeekFlashAfterDelay.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayerDoubleTapSeek(
    private val inputScope: PointerInputScope,
    private val scope: CoroutineScope,
    private val locked: MutableState<Boolean>,
    private val dblSeek: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val durMs: MutableLongState,
    private val posMs: MutableLongState,
    private val seekFlash: MutableState<String?>,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        if (this.locked.value || !this.dblSeek.value) return
        // Width is floored at 1 so the midpoint test still has a value before layout gives a size.
        // For example, a 1080px view splits at x = 540, so a tap at x = 540 counts as back.
        val w = inputScope.size.width.toFloat().coerceAtLeast(1f)
        // Right half seeks forward, left half seeks back
        val forward = offset.x > w / 2f
        seekBy(
            player = this.exoPlayer,
            playerDurOverride = this.durMs,
            playerPos = this.posMs,
            deltaMs = if (forward) 10_000L else -10_000L,
        )
        this.seekFlash.value = if (forward) "+10s" else "-10s"
        scope.launch { clearSeekFlashAfterDelay(seekFlash) }
    }
}
