/*
 * Holds process-wide picture-in-picture state: auto-enter stays on while any caller key asks for
 * it, the default aspect ratio is 16:9, and inPip is Compose state, so UI reading it recomposes on
 * change. The support check and entry return false below API 26 or on any exception instead of
 * throwing.
 */
package com.drametor.app.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide picture-in-picture state and helpers.
 */
object PipController {
    // autoEnter stays on while at least one owner key wants it.
    private val autoOwners = mutableSetOf<String>()
    @Volatile var autoEnter = false; private set
    /**
     * Keys form a set, so repeated true calls from one key count once; with keys a and b on,
     * turning a off still leaves autoEnter true until b turns off.
     */
    fun setAutoEnter(key: String, want: Boolean) {
        synchronized(autoOwners) {
            if (want) autoOwners += key else autoOwners -= key
            autoEnter = autoOwners.isNotEmpty()
        }
    }
    var onPipClosed: (() -> Unit)? = null
    var onPipModeChanged: ((Boolean) -> Unit)? = null
    @Volatile var aspectW = 16; @Volatile var aspectH = 9
    var inPip by mutableStateOf(false)

    /** Whether the device supports picture-in-picture (API 26+). */
    fun supported(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try { activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) }
                  catch (e: Exception) { false }
    }

    /** Enters picture-in-picture with the given aspect ratio; returns false on failure. */
    fun enter(activity: Activity, w: Int = aspectW, h: Int = aspectH): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            // Zero or negative sides are raised to 1, so 0 by 9 becomes 1:9.
            activity.enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(w.coerceAtLeast(1), h.coerceAtLeast(1)))
                    .build())
            true
        } catch (e: Exception) { false }
    }
}
