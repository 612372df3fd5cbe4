/*
 * Joins sid, se and ep with '#', writing a null se or ep as empty, then appends _idx. For example,
 * sid s1, se null and ep 2 at index 0 give s1##2_0.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.OfflineEntry

object OfflineEntryKey : (Int, OfflineEntry) -> String {
    override fun invoke(idx: Int, e: OfflineEntry): String {
        return "${e.meta.sid}#${e.meta.se ?: ""}#${e.meta.ep ?: ""}_$idx"
    }
}
