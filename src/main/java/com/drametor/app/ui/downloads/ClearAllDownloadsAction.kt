/*
 * Stateless no-argument callback that calls DownloadCenter.clearAll and holds no state of its own.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.DownloadCenter

object ClearAllDownloadsAction : () -> Unit {
    override fun invoke() {
        DownloadCenter.clearAll()
    }
}
