/*
 * Callback bound to one entry that passes its meta's sid, se and ep to DownloadCenter.pause; se
 * and ep may be null.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.download.OfflineEntry

internal class PauseOfflineEntryAction(
    private val entry: OfflineEntry,
) : () -> Unit {
    override fun invoke() {
        DownloadCenter.pause(entry.meta.sid, entry.meta.se, entry.meta.ep)
    }
}
