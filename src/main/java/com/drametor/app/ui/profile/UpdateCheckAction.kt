/*
 * Compares a remote version record with the installed version code. When the remote one is newer,
 * it queues the APK in DownloadManager and registers a DownloadCompleteReceiver that opens the
 * installer when the download finishes. Only the repository call moves to the IO dispatcher, while
 * the toasts run on the scope's own dispatcher. A failed server call shows a toast, and errors
 * while setting up the download are swallowed.
 */
package com.drametor.app.ui.profile

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.drametor.app.data.api.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UpdateCheckAction(
    private val context: Context,
    private val repository: MovieRepository,
    private val appVerName: String,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            Toast.makeText(context, "Checking for updates\u2026", Toast.LENGTH_SHORT).show()
            val result = withContext(Dispatchers.IO) { repository.getAppVersion() }
            result.onSuccess { remote ->
                val currentCode = try {
                    PackageInfoCompat.getLongVersionCode(
                        context.packageManager
                            .getPackageInfo(context.packageName, 0)
                    )
                } catch (_: Exception) { -1L }

                // For example, with 41 installed, a remote 42 starts the download, while a remote
                // 41 shows the up-to-date toast.
                if (remote.versionCode > currentCode) {
                    try {
                        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                        // A blank apkUrl from the server falls back to a fixed download address.
                        val apkUrl = remote.apkUrl.ifBlank { "https://app.example/app.apk" }
                        val request = DownloadManager.Request(Uri.parse(apkUrl))
                            .setTitle("DrameTor v${remote.versionName}")
                            .setDescription("Downloading update\u2026")
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DrameTor-${remote.versionName}.apk")
                            .setMimeType("application/vnd.android.package-archive")
                        // -1 means no DownloadManager was available, and no receiver is registered
                        // in that case.
                        val downloadId = dm?.enqueue(request) ?: -1L
                        Toast.makeText(context, "Downloading update in background\u2026", Toast.LENGTH_LONG).show()

                        if (downloadId != -1L) {
                            val onComplete = DownloadCompleteReceiver(downloadId, dm)
                            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                            // The receiver stays registered on this context until its own matching
                            // broadcast arrives, when it unregisters itself.
                            ContextCompat.registerReceiver(context, onComplete, filter, ContextCompat.RECEIVER_EXPORTED)
                        }
                    } catch (_: Exception) { }
                } else {
                    Toast.makeText(context, "DrameTor is up to date (v$appVerName)!", Toast.LENGTH_SHORT).show()
                }
            }.onFailure {
                Toast.makeText(context, "Could not reach update server", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
