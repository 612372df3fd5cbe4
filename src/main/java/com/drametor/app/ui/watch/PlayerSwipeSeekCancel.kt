/*
 * Abandons a swipe seek without seeking: it drops the scrub preview position and resets the shared
 * swipe mode.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

internal class PlayerSwipeSeekCancel(
    private val scrubMs: MutableState<Long?>,
    private val swipeMode: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        this.scrubMs.value = null
        this.swipeMode.value = ""
    }
}
