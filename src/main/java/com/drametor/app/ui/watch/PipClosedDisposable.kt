package com.drametor.app.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import com.drametor.app.player.PipController

/** Clears the PiP-closed hook if it is still this screen's, and turns off PiP auto-enter for the watch screen. */
class PipClosedDisposable(
    private val closer: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: the hook is cleared only if no other screen has replaced it since.
        if (PipController.onPipClosed === closer) PipController.onPipClosed = null
        PipController.setAutoEnter("watch", false)
    }
}
