/*
 * Finds which required permissions are missing. If none are missing, it reports that all are
 * granted. If any are permanently denied, it sends the user to app settings. Otherwise it launches
 * the system request for the rest. The permanent-denial check needs an Activity, so with a null
 * one every missing permission counts as requestable.
 */
package com.drametor.app.ui.profile

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import com.drametor.app.data.util.PermissionHelper

internal class PermissionRequestAction(
    private val context: Context,
    private val permActivity: Activity?,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) : () -> Unit {
    override fun invoke() {
        val needed = PermissionHelper.missing(context, PermissionHelper.requiredPermissions())
        if (needed.isEmpty()) {
            Toast.makeText(context, "All permissions are already granted", Toast.LENGTH_SHORT).show()
            return
        }

        val permanentlyDenied = permActivity?.let { activity ->
            needed.filter { PermissionHelper.isPermanentlyDenied(activity, it) }
        }.orEmpty()
        val requestable = needed.filterNot { it in permanentlyDenied }

        // Even one permanently denied permission sends the user to settings, and the others are
        // not requested in that call.
        if (permanentlyDenied.isNotEmpty()) {
            Toast.makeText(context, "Enable storage & notifications in Settings", Toast.LENGTH_LONG).show()
            permActivity?.let(PermissionHelper::openAppSettings)
            return
        }

        if (requestable.isNotEmpty()) {
            // The permissions are marked through PermissionHelper before the launcher starts. This
            // step is skipped when no Activity is available.
            permActivity?.let { PermissionHelper.markAsked(it, requestable) }
            permLauncher.launch(requestable.toTypedArray())
        }
    }
}
