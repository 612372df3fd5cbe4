/*
 * Acts as the cleanup result of a DisposableEffect that undoes the picture-in-picture setup for
 * one screen.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.DisposableEffectResult
import com.drametor.app.player.PipController

internal class PipDisposable(
    private val closer: () -> Unit,
    private val pipKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check clears the callback only while it is still this screen's closer, so a
        // closer registered by another screen stays in place.
        if (PipController.onPipClosed === closer) {
            PipController.onPipClosed = null
        }
        PipController.setAutoEnter(pipKey, false)
    }
}
