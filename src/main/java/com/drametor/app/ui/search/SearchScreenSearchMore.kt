package com.drametor.app.ui.search

import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.MovieItem
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the next page of the current search and appends the items not shown yet.
 */
internal suspend fun CoroutineScope.searchMore(
    repository: MovieRepository,
    loading: () -> Boolean,
    loadingMore: () -> Boolean,
    hasMore: () -> Boolean,
    searchSeq: () -> Int,
    query: () -> String,
    searchPage: () -> Int, setSearchPage: (Int) -> Unit,
    items: () -> List<MovieItem>,
    setItems: (List<MovieItem>) -> Unit,
    setSearchHasMore: (Boolean) -> Unit,
    setLoadingMore: (Boolean) -> Unit,
    sanitize: (List<MovieItem>) -> List<MovieItem>,
) {
    // Only one page fetch runs at a time, and none while a new search loads or after paging ended.
    if (loading() || loadingMore() || !hasMore()) return
    val seq = searchSeq()
    val q = query().trim()
    setLoadingMore(true)
    try {
        val nextPage = searchPage() + 1
        val result = repository.search(q, nextPage)
        if (searchSeq() != seq) return // query changed / new search started while fetching
        result.onSuccess { response ->
            // skip items that are already in the list
            val seen = items().mapTo(HashSet(), MovieItem::sid)
            // Sanitized items whose sid is already listed are dropped.
            val fresh = sanitize(response.items).filter { it.sid !in seen }
            if (fresh.isNotEmpty()) setItems(items() + fresh)
            // The page advances even if every item was a duplicate; only an empty raw page stops
            // paging.
            setSearchPage(nextPage)
            if (response.items.isEmpty()) setSearchHasMore(false)
        }
    } finally {
        // reset on cancel too
        setLoadingMore(false)
    }
}
