/*
 * Result click handler that trims sid to 120 and dp to 180 characters. If dp is blank after
 * trimming, it uses "movies/<sid>" instead and forwards the copy.
 */
package com.drametor.app.ui.search

import com.drametor.app.data.model.MovieItem

internal class OpenAction(
    private val item: MovieItem,
    private val onMovieClick: (MovieItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            val safeSid = item.sid.take(120)
            val safeDp = item.dp.take(180).ifBlank { "movies/$safeSid" }
            onMovieClick(item.copy(sid = safeSid, dp = safeDp))
        } catch (_: Exception) {
        }
    }
}
