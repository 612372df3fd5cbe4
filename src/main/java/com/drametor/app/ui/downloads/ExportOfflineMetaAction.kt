/*
 * Callback that takes an OfflineMeta and hands it to exportWithPermission, together with the
 * captured context, permission launcher and pending-export state.
 */
package com.drametor.app.ui.downloads

import android.content.Context

internal class ExportOfflineMetaAction(
    private val ctx: Context,
    private val exportPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingExport: androidx.compose.runtime.MutableState<com.drametor.app.data.local.OfflineMeta?>,
) : (com.drametor.app.data.local.OfflineMeta) -> Unit {
    /**
     * The meta arrives with each call rather than at construction, so one instance can export any
     * meta it is given.
     */
    override fun invoke(offlineMeta: com.drametor.app.data.local.OfflineMeta) {
        exportWithPermission(ctx, exportPermissionLauncher, pendingExport, offlineMeta)
    }
}
