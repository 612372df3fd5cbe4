/*
 * Returned from a DisposableEffect: on dispose it requests portrait orientation and shows the
 * system bars again, and with a null activity it does nothing.
 */
package com.drametor.app.ui.watch

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class RestoreOrientationOnDispose(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // Exceptions from either call are swallowed so they do not propagate out of dispose.
        try {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val window = activity?.window
            if (window != null) {
                WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        } catch (e: Exception) {
        }
    }
}
