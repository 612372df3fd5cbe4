/*
 * Serves as the callback for a multi-permission request result. It refreshes the shared
 * missing-permissions state from the live grant status, then toasts a summary of the returned
 * grants.
 */
package com.drametor.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.drametor.app.data.util.PermissionHelper

/** Recompute the missing list after the OS dialog closes and toast accordingly. */
class PermissionGrantResultHandler(
    private val permMissing: MutableState<List<String>>,
    private val context: Context,
) : (Map<String, Boolean>) -> Unit {
    override fun invoke(grants: Map<String, Boolean>) {
        // Recomputed over all required permissions, not derived from the grants map, so the shared
        // list matches the device state.
        permMissing.value = PermissionHelper.missing(context, PermissionHelper.requiredPermissions())
        // Any denial fails, so {CAMERA=true, MIC=false} gives false. An empty map counts as
        // granted.
        val granted = !grants.containsValue(false)
        val msg = if (granted) "Permissions granted" else "Some permissions are still off"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
