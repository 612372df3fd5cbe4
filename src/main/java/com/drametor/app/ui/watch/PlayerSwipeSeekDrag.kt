/*
 * Tracks a horizontal scrub drag while swipeMode is "seek". It turns the finger's distance from
 * the anchor x into a time offset and adds that to the anchor time, clamped to the media length,
 * to get scrubMs. It shows the formatted time through flashSwipe, stamps the interaction time and
 * consumes the pointer change.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class PlayerSwipeSeekDrag(
    private val inputScope: PointerInputScope,
    private val anchorX: Ref.FloatRef,
    private val swipeMode: MutableState<String?>,
    private val durMs: MutableLongState,
    private val swipeAnchorMs: MutableLongState,
    private val scrubMs: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val swipeFlash: MutableState<String?>,
    private val interactedAt: MutableLongState,
) : Function2<PointerInputChange, Float, Unit> {
    override fun invoke(change: PointerInputChange, amount: Float) {
        if (this.swipeMode.value != "seek") return
        val w = inputScope.size.width.toFloat().coerceAtLeast(1f)
        // Returns early when the duration is zero or negative, which also keeps the coerceIn range
        // valid.
        val dur = this.durMs.longValue.takeIf { it > 0 } ?: return
        // A drag across the full width spans the whole duration
        val delta = ((change.position.x - this.anchorX.element) / w * dur).toLong()
        this.scrubMs.value =
            (this.swipeAnchorMs.longValue + delta).coerceIn(0L, dur)
        flashSwipe(
            scope = this.scope,
            swipeFlash = this.swipeFlash,
            text = fmtMs(this.scrubMs.value ?: this.swipeAnchorMs.longValue),
        )
        this.interactedAt.longValue = System.currentTimeMillis()
        change.consume()
    }
}
