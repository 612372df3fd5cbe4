package com.drametor.app.data.download

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.net.HttpURLConnection

/**
 * Reads Retry-After as whole seconds. A missing, negative or date-form value gives null.
 */
private fun retryAfterSecs(conn: HttpURLConnection): Long? = try {
    conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull()?.takeIf { it >= 0 }
} catch (_: Exception) { null }

/**
 * The offline video downloads of this install, as the screens observe them. Only the members the
 * callers in the build use are here; the download engine fills [entries].
 */
object DownloadCenter {
    private val _entries = MutableStateFlow<List<OfflineEntry>>(emptyList())
    val entries: StateFlow<List<OfflineEntry>> = _entries.asStateFlow()

    @Volatile private var appContext: Context? = null

    /** Idempotent: callers may call it on every recomposition; only the first call keeps the context. */
    fun init(context: Context) {
        if (appContext == null) appContext = context.applicationContext
    }
}
