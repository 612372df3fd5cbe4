package com.drametor.app.ui.watch

import android.app.Activity
import androidx.compose.runtime.MutableState

/**
 * Fullscreen toggle action: switches to the opposite of [isFullscreen].
 **/
internal class ToggleFullscreenAction(
    private val isFullscreen: Boolean,
    private val activity: Activity?,
    private val fullscreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Flips the captured value, so a stale instance can set the current state again.
        setFullscreen(activity, fullscreen, !isFullscreen)
    }
}
