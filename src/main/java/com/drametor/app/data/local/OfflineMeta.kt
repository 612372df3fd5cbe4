/*
 * Immutable record keyed by a required sid; every other field defaults to null, zero or false when
 * omitted.
 */
package com.drametor.app.data.local

data class OfflineMeta(
    val sid: String,
    val title: String? = null,
    val se: String? = null,
    val ep: String? = null,
    val poster: String? = null,
    val url: String? = null,
    val durationMs: Long = 0L,
    val fallbackUrl: String? = null,
    val dp: String? = null,
    val res: Int = 0,
    val paused: Boolean = false
)
