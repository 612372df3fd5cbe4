/*
 * Rebuilds a MovieItem from a history entry's sid, dp, title and poster, and hands it to the
 * supplied click callback.
 */
package com.drametor.app.ui.profile

import com.drametor.app.data.local.HistoryItem
import com.drametor.app.data.model.MovieItem

internal class OpenHistoryItemAction(
    private val historyItem: HistoryItem,
    private val onMovieClick: (MovieItem) -> Unit
) : () -> Unit {
    override fun invoke() {
        onMovieClick(MovieItem(sid = historyItem.sid, dp = historyItem.dp, title = historyItem.title, poster = historyItem.poster))
    }
}
