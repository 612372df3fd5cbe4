/*
 * Begins a horizontal swipe seek unless the controls are locked or the duration is not yet
 * positive. It switches swipeMode to "seek" and records the touch x and the player's current
 * position as anchors. It starts scrubMs at that position, so the preview equals the current time
 * until the first drag step.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class PlayerSwipeSeekStart(
    private val anchorX: Ref.FloatRef,
    private val exoPlayer: ExoPlayer,
    private val locked: MutableState<Boolean>,
    private val durMs: MutableLongState,
    private val swipeMode: MutableState<String?>,
    private val swipeAnchorMs: MutableLongState,
    private val scrubMs: MutableState<Long?>,
    private val interactedAt: MutableLongState,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        if (this.locked.value || this.durMs.longValue <= 0L) return
        this.swipeMode.value = "seek"
        this.anchorX.element = offset.x
        // A negative player position is clamped to 0.
        this.swipeAnchorMs.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
        this.scrubMs.value = this.swipeAnchorMs.longValue
        this.interactedAt.longValue = System.currentTimeMillis()
    }
}
