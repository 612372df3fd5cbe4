package com.drametor.app.data.download

import java.net.HttpURLConnection

/**
 * Reads Retry-After as whole seconds. A missing, negative or date-form value gives null.
 */
private fun retryAfterSecs(conn: HttpURLConnection): Long? = try {
    conn.getHeaderField("Retry-After")?.trim()?.toLongOrNull()?.takeIf { it >= 0 }
} catch (_: Exception) { null }
