package com.drametor.app.ui.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the [observer] from the lifecycle when the effect leaves composition. */
class ProfileScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer stays registered and keeps receiving lifecycle events after
        // leaving composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
