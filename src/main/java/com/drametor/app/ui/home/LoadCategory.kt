/*
 * Fetches the next page of one category tab and merges its new items into shared snapshot maps. A
 * loading flag lets only one load run at a time.
 */
package com.drametor.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.MovieItem

internal suspend fun loadCategory(
    categoryPages: SnapshotStateMap<String, Int>,
    tab: String,
    repository: MovieRepository,
    categoryLoading: MutableState<Boolean>,
    categoryCache: SnapshotStateMap<String, List<MovieItem>>,
    categoryHasMore: SnapshotStateMap<String, Boolean>
) {
    if (categoryLoading.value) return
    categoryLoading.value = true
    try {
        // A tab with no recorded page counts as page 1, so its first request is for page 2.
        val page = (categoryPages[tab] ?: 1) + 1
        // If the request fails, nothing but the loading flag changes, so the next call asks for
        // the same page again.
        repository.getCategory(tab, page, 12).onSuccess { response ->
            val current = categoryCache[tab] ?: emptyList()
            val seen = current.map { it.sid }.toSet()
            // Blank or already cached sids are dropped, so the cache never holds duplicates.
            val fresh = response.items.filter { it.sid.isNotBlank() && it.sid !in seen }
            if (fresh.isNotEmpty()) {
                categoryCache[tab] = current + fresh
                categoryPages[tab] = page
                categoryHasMore[tab] = response.hasMore
            } else if (response.items.isNotEmpty() && page < 60) {
                // Page held only duplicates; advance and keep paging
                categoryPages[tab] = page
                categoryHasMore[tab] = true
            } else {
                // Reached when the page is empty, or when it holds only duplicates at page 60 or
                // beyond.
                categoryHasMore[tab] = false
            }
        }
    } finally {
        categoryLoading.value = false
    }
}
