/*
 * Waits for download-complete broadcasts, matches them against one download ID, and opens the
 * downloaded file as a package to install. It unregisters itself after the matching event.
 */
package com.drametor.app.ui.profile

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

// Opens the package installer once the given update download has finished.
class DownloadCompleteReceiver(
    private val downloadId: Long,
    private val dm: DownloadManager?
) : BroadcastReceiver() {
    override fun onReceive(ctxt: Context, intent: Intent) {
        // Broadcasts for other downloads carry a different ID, or -1 when the extra is missing.
        // These are ignored, and the receiver stays registered.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId) {
            try {
                val uri: Uri? = dm?.getUriForDownloadedFile(downloadId)
                if (uri != null) {
                    val install = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The installer needs read access to the content URI that DownloadManager
                        // hands back.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    ctxt.startActivity(install)
                }
            } catch (_: Exception) { }
            // Unregistering only after a match ties one receiver to one download. An unregister on
            // a receiver that is not registered throws, and that is swallowed here.
            try { ctxt.unregisterReceiver(this) } catch (_: Exception) { }
        }
    }
}
