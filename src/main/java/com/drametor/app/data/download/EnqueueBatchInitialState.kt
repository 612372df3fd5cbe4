/*
 * Builds a queued DownloadCenter.Partial whose numeric fields are zero and whose last field is
 * null.
 */
package com.drametor.app.data.download

internal object EnqueueBatchInitialState : () -> DownloadCenter.Partial {
    override fun invoke(): DownloadCenter.Partial =
        DownloadCenter.Partial(OfflineEntry.State.QUEUED, 0, 0L, 0L, null)
}
