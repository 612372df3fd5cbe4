/*
 * Records the start of a drag unless the controls are locked. It stores the start x in a shared
 * ref, zeroes the accumulated vertical distance and the pull flag, picks a swipe mode from where
 * the finger landed, and stamps the interaction time. In the brightness and volume modes it also
 * saves the current level from brightnessFrac or volumeFrac as the anchor. Pull mode leaves the
 * anchor untouched.
 */
package com.drametor.app.ui.watch

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

internal class PlayerGestureStart(
    private val inputScope: PointerInputScope,
    private val startX: Ref.FloatRef,
    private val accDy: Ref.FloatRef,
    private val pullFired: Ref.BooleanRef,
    private val locked: MutableState<Boolean>,
    private val swipeMode: MutableState<String?>,
    private val activity: Activity,
    private val context: Context,
    private val swipeAnchorVal: MutableState<Float>,
    private val interactedAt: MutableLongState,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        if (this.locked.value) return
        val w = inputScope.size.width.toFloat().coerceAtLeast(1f)
        // Both sizes are floored at 1 to avoid a zero size before layout. With a height of 1000px,
        // a touch at y = 299 is a pull and one at y = 300 is not.
        val h = inputScope.size.height.toFloat().coerceAtLeast(1f)
        this.startX.element = offset.x
        this.accDy.element = 0f
        // Drags starting in the top 30% are pulls; otherwise left half is brightness, right half volume
        val top = offset.y < h * 0.3f
        val left = offset.x < w / 2f
        this.pullFired.element = false
        if (top) {
            this.swipeMode.value = "pull"
        } else {
            this.swipeMode.value = if (left) "bri" else "vol"
            this.swipeAnchorVal.value = if (this.swipeMode.value == "bri") brightnessFrac(
                activity = this.activity
            ) else volumeFrac(
                context = this.context
            )
        }
        this.interactedAt.longValue = System.currentTimeMillis()
    }
}
