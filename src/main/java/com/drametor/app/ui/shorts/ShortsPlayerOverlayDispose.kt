/*
 * Provides a dispose handler that shows the system bars again through the window's insets
 * controller.
 */
package com.drametor.app.ui.shorts

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

// Brings the system bars back when the overlay leaves the composition.
fun DisposableEffectScope.showSystemBarsOnDispose(activity: Activity?): DisposableEffectResult =
    onDispose {
        // A null activity or window does nothing, and any exception from showing the bars is
        // swallowed so disposal still completes.
        try {
            activity?.window?.let { w ->
                WindowCompat.getInsetsController(w, w.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        } catch (e: Exception) { }
    }
