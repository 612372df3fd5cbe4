/*
 * Draws one continue-watching cell by fetching the history item at the index and showing a
 * ContinueWatchingCard with a per-item click handler.
 */
package com.drametor.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.drametor.app.data.local.HistoryItem

class ContinueWatchingItemContentRail(
    private val items: List<HistoryItem>,
    private val onItemClick: (HistoryItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on both callback and item, so the same handler is reused across recompositions and
        // a new one is built only when either changes.
        val onClick = remember(onItemClick, item) { ContinueWatchingItemClick(onItemClick, item) }
        ContinueWatchingCard(item = item, onClick = onClick)
    }
}
