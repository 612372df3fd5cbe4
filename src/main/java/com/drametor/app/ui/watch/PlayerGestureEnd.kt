/*
 * Resets the shared swipe mode, so later drag events no longer match "seek".
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

internal class PlayerGestureEnd(
    private val swipeMode: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        this.swipeMode.value = ""
    }
}
