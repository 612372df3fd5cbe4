/*
 * Renders the Continue Watching rail from a state list of HistoryItem as the content of a lazy
 * list item, with a small gap below it.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drametor.app.data.local.HistoryItem
import com.drametor.app.ui.components.ContinueWatchingRail

internal class HomeScreenContinueWatchingRail(
    private val continueWatching: SnapshotStateList<HistoryItem>,
    // Gets the HistoryItem itself, so its season and episode reach the watch route.
    private val onHistoryClick: (HistoryItem) -> Unit,
) {
    /**
     * The same SnapshotStateList instance is handed on, not a copy, so the rail gets the caller's
     * live list.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Continue Watching
        ContinueWatchingRail(
            items = continueWatching,
            onItemClick = onHistoryClick,
        )
        Spacer(Modifier.height(6.dp))
    }
}
