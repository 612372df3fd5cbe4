package com.drametor.app.data.download

import com.drametor.app.data.local.OfflineMeta
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.net.HttpURLConnection

/**
 * Reads Retry-After as whole seconds. A missing, negative or date-form value gives null.
 */
private fun retryAfterSecs(conn: HttpURLConnection): Long? = try {
    conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull()?.takeIf { it >= 0 }
} catch (_: Exception) { null }

/** Offline copies of titles: one entry per sid, season and episode (both null for a movie). */
object DownloadCenter {
    private val state = MutableStateFlow<List<OfflineEntry>>(emptyList())
    val entries: StateFlow<List<OfflineEntry>> = state

    /** The finished copy on disk, or null while there is none. */
    fun fileFor(sid: String, se: String?, ep: String?): File? =
        state.value.firstOrNull { it.meta.sid == sid && it.meta.se == se && it.meta.ep == ep && it.state == OfflineEntry.State.DONE }
            ?.meta?.url?.let { File(it) }?.takeIf { it.isFile }

    /** Queues a download of [url]; an entry for the same episode is replaced. */
    fun enqueue(meta: OfflineMeta, url: String) {
        remove(meta.sid, meta.se, meta.ep)
        state.value = state.value + OfflineEntry(meta.copy(url = meta.url ?: url), OfflineEntry.State.QUEUED, 0, 0L, 0L)
    }

    fun remove(sid: String, season: String?, episode: String?) {
        state.value = state.value.filterNot { it.meta.sid == sid && it.meta.se == season && it.meta.ep == episode }
    }
}
