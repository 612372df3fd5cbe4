package com.drametor.app.data.download

import com.drametor.app.data.local.OfflineMeta

/**
 * Snapshot of a download's state and progress, together with its metadata.
 */
data class OfflineEntry(
    val meta: OfflineMeta,
    val state: State,
    val percent: Int,
    val bytes: Long,
    val totalBytes: Long,
    val error: String? = null
) {
    /**
     * Constant order sets ordinal and compareTo, so reordering changes both.
     */
    enum class State { QUEUED, DOWNLOADING, PAUSED, DONE, FAILED }
}
