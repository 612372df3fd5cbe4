/*
 * Callback bound to one entry that hands its whole meta, not separate sid, se and ep, to
 * DownloadCenter.retry.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.download.OfflineEntry

internal class RetryOfflineEntryAction(
    private val entry: OfflineEntry,
) : () -> Unit {
    override fun invoke() {
        DownloadCenter.retry(entry.meta)
    }
}
