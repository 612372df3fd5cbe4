/*
 * Resets the shared swipe mode, so handlers that test for "seek" stop matching.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

internal class PlayerGestureCancel(
    private val swipeMode: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        this.swipeMode.value = ""
    }
}
