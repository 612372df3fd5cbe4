/*
 * Opens the entry's meta through onOpenTitle only when its state is DONE; in any other state a
 * click does nothing.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.OfflineEntry

// Hoisted per-row click actions.
internal class OpenTitleIfDone(
    private val entry: OfflineEntry,
    private val onOpenTitle: (com.drametor.app.data.local.OfflineMeta) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (entry.state == OfflineEntry.State.DONE) onOpenTitle(entry.meta)
    }
}
