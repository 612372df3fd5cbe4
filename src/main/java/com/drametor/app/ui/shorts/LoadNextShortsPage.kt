/*
 * Fetches the next shorts page, appends new items with unique non-blank sids, and advances page
 * and hasMore in shared state.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.MovieItem

internal suspend fun loadNextShortsPage(
    repository: MovieRepository,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    items: MutableState<List<MovieItem>>
) {
    if (loadingMore.value || !hasMore.value) return
    loadingMore.value = true
    try {
        val next = page.intValue + 1
        // Caps paging at 15: from page 15, next is 16, so hasMore ends without a request.
        if (next > 15) {
            hasMore.value = false
            return
        }
        // On failure page stays unchanged, so the next call retries the same page.
        repository.getShorts(next).getOrNull()?.let { response ->
            val existingSids = items.value.mapTo(HashSet()) { it.sid }
            val newItems = response.items.filter { it.sid.isNotBlank() && it.sid !in existingSids }
            if (newItems.isNotEmpty()) items.value = items.value + newItems
            page.intValue = next
            // An empty page ends paging even if the response reports more.
            hasMore.value = response.hasMore && response.items.isNotEmpty()
        }
    } finally {
        loadingMore.value = false
    }
}
