package com.drametor.app.ui.watch

import android.app.Activity
import androidx.compose.runtime.MutableState

/**
 * Back action: if fullscreen is active, exit it; otherwise call
 * [onBack].
 **/
internal class FullscreenBackAction(
    private val isFullscreen: Boolean,
    private val onBack: () -> Unit,
    private val activity: Activity?,
    private val fullscreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        when {
            // Branches on the value captured at construction, not on the current `fullscreen`
            // state.
            isFullscreen -> setFullscreen(activity, fullscreen, false)
            else -> onBack()
        }
    }
}
