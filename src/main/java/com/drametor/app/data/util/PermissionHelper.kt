package com.drametor.app.data.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat

/**
 * Single source of truth for the Android permissions Alta Movies needs and
 * what to do when a permanent denial is detected.
 *
 *  • POST_NOTIFICATIONS — Android 13+.
 *  • READ_MEDIA_VIDEO / READ_MEDIA_AUDIO — Android 13+.
 *  • READ_EXTERNAL_STORAGE — Android 12 and below.
 *  • WRITE_EXTERNAL_STORAGE — Android 9 and below.
 */
object PermissionHelper {

    /** Permissions every Alta install should try to acquire. */
    fun requiredPermissions(): List<String> = buildList {
        // From Android 13, notifications need a runtime grant and media reads use READ_MEDIA_*, so
        // READ_EXTERNAL_STORAGE is not requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
            add(Manifest.permission.READ_MEDIA_VIDEO)
            add(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
            // Write access is requested only up to Android 9 (API 28).
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * On Android 12 and below this equals requiredPermissions(), since notifications are only
     * added from Android 13.
     */
    fun storagePermissions(): List<String> = requiredPermissions().filter {
        it != Manifest.permission.POST_NOTIFICATIONS
    }

    fun isGranted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** True if every permission in [permissions] is granted. */
    fun allGranted(context: Context, permissions: List<String> = requiredPermissions()): Boolean =
        permissions.all { isGranted(context, it) }

    /** Permissions still missing (the ones the system hasn't granted yet). */
    fun missing(context: Context, permissions: List<String> = requiredPermissions()): List<String> =
        permissions.filterNot { isGranted(context, it) }

    /**
     * A permission is "permanently denied" when:
     *  1. It is not granted,
     *  2. We have actually asked for it before,
     *  3. AND `shouldShowRequestPermissionRationale` returns false.
     *
     * Per Android semantics: on the first call before any request,
     * shouldShowRationale() is *false* (no denial recorded yet) AND the
     * permission is *denied* — so naively we'd say "permanently denied".
     * To avoid that bug we gate denial enthusiasm on whether we've ever
     * asked via [wasAsked] — only after the first request
     * does "not ask again" actually mean anything.
     */
    fun isPermanentlyDenied(activity: Activity, permission: String): Boolean {
        // Order matters. A granted permission is never reported as denied. One that was never
        // asked is never called permanently denied, even though the rationale check is false then.
        if (isGranted(activity, permission)) return false
        if (!wasAsked(activity, permission)) return false
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    /** True when ANY of the requested permissions is permanently denied. */
    fun anyPermanentlyDenied(activity: Activity, permissions: List<String>): Boolean =
        permissions.any { isPermanentlyDenied(activity, it) }

    /** Record that we've fired a runtime request for the given permissions. */
    fun markAsked(activity: Activity, permissions: List<String>) {
        // Empty input returns before an editor is opened, so nothing is written.
        if (permissions.isEmpty()) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // One flag per permission, keyed by prefix plus the full permission name.
        permissions.forEach { prefs.putBoolean(KEY_ASKED + it, true) }
        // apply() updates the in-memory preferences at once, so wasAsked sees the flag immediately
        // while the disk write happens in the background.
        prefs.apply()
    }

    /** Flag permissions that are currently granted so we can spot later revocations + settings changes. */
    fun markGranted(activity: Activity, permissions: List<String>) {
        if (permissions.isEmpty()) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        permissions.forEach { perm ->
            if (isGranted(activity, perm)) {
                prefs.putBoolean(KEY_GRANTED + perm, true)
            }
        }
        prefs.apply()
    }

    /**
     * Returns the subset of perms the app has been granted in the past but
     * are now missing — i.e. detect when the user toggled off a permission in
     * Settings without us asking.
     */
    fun revokedSinceGrant(activity: Activity, permissions: List<String> = requiredPermissions()): List<String> {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A permission never flagged as granted is skipped even when missing, so gaps on first run
        // are not reported as revocations.
        return permissions.filter { perm ->
            prefs.getBoolean(KEY_GRANTED + perm, false) && !isGranted(activity, perm)
        }
    }

    private const val PREFS = "drametor_permissions"
    private const val KEY_ASKED = "asked_"
    private const val KEY_GRANTED = "granted_"

    private fun wasAsked(activity: Activity, permission: String): Boolean {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_ASKED + permission, false)
    }

    fun openAppSettings(activity: Activity) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (_: Exception) {
            // Fail silently if the settings screen can't be opened.
        }
    }
}
