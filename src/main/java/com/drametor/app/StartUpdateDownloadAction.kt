/*
 * Downloads an update APK through the system DownloadManager and opens the installer once that
 * download finishes. Invoking it first hides the update dialog through the two shared states. It
 * then enqueues a request that saves the file to the public Downloads folder under a versioned
 * name. A receiver registered on the app context waits for the completion broadcast with this
 * download's id and unregisters itself after handling it. Any error during setup shows a short
 * failure toast instead.
 */
package com.drametor.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.drametor.app.data.model.AppVersionResponse

internal class StartUpdateDownloadAction(
    private val appContext: Context,
    private val pendingUpdate: AppVersionResponse,
    private val updateDismissedState: MutableState<Boolean>,
    private val updateInfoState: MutableState<AppVersionResponse?>,
) : () -> Unit {
    override fun invoke() {
        // Dismiss the update dialog before the download starts
        updateDismissedState.value = true
        updateInfoState.value = null
        try {
            val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? android.app.DownloadManager
            // A blank apkUrl falls back to a fixed URL.
            val downloadUrl = pendingUpdate.apkUrl.ifBlank { "https://downloads.example/app.apk" }
            val request = DownloadManager.Request(android.net.Uri.parse(downloadUrl))
                .setTitle("DrameTor v${pendingUpdate.versionName}")
                .setDescription("Downloading update…")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DrameTor-${pendingUpdate.versionName}.apk")
                .setMimeType("application/vnd.android.package-archive")
            // A missing DownloadManager yields -1, which skips the receiver setup below; the toast
            // is still shown.
            val downloadId = dm?.enqueue(request) ?: -1L
            Toast.makeText(appContext, "Downloading update in background…", Toast.LENGTH_LONG).show()
            // Register receiver to open installer when download completes
            if (downloadId != -1L) {
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent) {
                        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                        // Completion broadcasts come for every download, so other ids are ignored
                        // and the receiver stays registered.
                        if (id == downloadId) {
                            try {
                                // This is null when the download did not succeed; then no
                                // installer is launched.
                                val uri = dm?.getUriForDownloadedFile(downloadId)
                                if (uri != null) {
                                    val install = Intent(Intent.ACTION_VIEW).apply {
                                        setDataAndType(uri, "application/vnd.android.package-archive")
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        // The installer must read the content URI, so read
                                        // permission is granted with the intent.
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    }
                                    ctx.startActivity(install)
                                }
                            } catch (_: Exception) { }
                            // The receiver unregisters once the matching id arrives, whether or
                            // not the installer started.
                            try { ctx.unregisterReceiver(this) } catch (_: Exception) { }
                        }
                    }
                }
                ContextCompat.registerReceiver(
                    appContext,
                    receiver,
                    android.content.IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED,
                )
            }
        } catch (_: Exception) {
            Toast.makeText(appContext, "Download failed to start", Toast.LENGTH_SHORT).show()
        }
    }
}
