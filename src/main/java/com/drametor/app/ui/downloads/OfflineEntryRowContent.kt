/*
 * Renders one lazy-list row by index: it takes the OfflineEntry from items, builds that row's
 * action callbacks and draws OfflineRow with them. The open, remove, retry, pause and resume
 * callbacks are remembered and keyed on the entry, and the open callback is also keyed on
 * onOpenTitle. Recompositions for the same entry therefore reuse the same instances, while a
 * different entry gets fresh ones. The context, launcher and pending-export state are only passed
 * through to the export action.
 */
package com.drametor.app.ui.downloads

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.download.OfflineEntry

internal class OfflineEntryRowContent(
    private val items: List<OfflineEntry>,
    private val onOpenTitle: (com.drametor.app.data.local.OfflineMeta) -> Unit,
    private val ctx: Context,
    private val exportPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingExport: androidx.compose.runtime.MutableState<com.drametor.app.data.local.OfflineMeta?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be inside items, or this lookup throws.
        val e = items[idx]
        val onClick = androidx.compose.runtime.remember(e, onOpenTitle) { OpenTitleIfDone(e, onOpenTitle) }
        val onRemove = androidx.compose.runtime.remember(e) { RemoveOfflineEntryAction(e) }
        val onRetry = androidx.compose.runtime.remember(e) { RetryOfflineEntryAction(e) }
        val onPause = androidx.compose.runtime.remember(e) { PauseOfflineEntryAction(e) }
        val onResume = androidx.compose.runtime.remember(e) { ResumeOfflineEntryAction(e) }
        // Not wrapped in remember, so a new export action is created on every composition of the
        // row.
        val onExport = com.drametor.app.ui.downloads.ExportOfflineMetaAction(
            ctx, exportPermissionLauncher, pendingExport,
        )
        OfflineRow(
            entry = e,
            onClick = onClick,
            onRemove = onRemove,
            onRetry = onRetry,
            onPause = onPause,
            onResume = onResume,
            onExport = onExport,
        )
    }
}
