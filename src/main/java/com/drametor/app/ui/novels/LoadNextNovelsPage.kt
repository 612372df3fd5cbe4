/*
 * Fetches the next trending page of 24 novels and appends only those whose ids are not already in
 * the list, advancing the page counter only when something new arrived. An empty page, or one made
 * only of duplicates, sets hasMore to false. A failed result leaves the list, page and hasMore
 * unchanged. loadingMore is cleared once the request returns, whether or not it succeeded.
 */
package com.drametor.app.ui.novels

import androidx.compose.runtime.MutableState
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.NovelItem

internal suspend fun loadNextNovelsPage(
    repository: MovieRepository,
    pageState: MutableState<Int>,
    novelsListState: MutableState<List<NovelItem>>,
    hasMoreState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>
) {
    val nextPage = pageState.value + 1
    val result = repository.getNovelsTrending(nextPage, 24)
    
    if (result.isSuccess) {
        val response = result.getOrThrow()
        val newNovels = response.trending
        
        if (newNovels.isNotEmpty()) {
            // Skip novels that are already in the list
            val existingIds = novelsListState.value.map { it.id }.toSet()
            val filteredNewNovels = newNovels.filter { it.id !in existingIds }
            
            if (filteredNewNovels.isNotEmpty()) {
                novelsListState.value = novelsListState.value + filteredNewNovels
                pageState.value = nextPage
                hasMoreState.value = response.hasMore && filteredNewNovels.isNotEmpty()
            } else {
                hasMoreState.value = false
            }
        } else {
            hasMoreState.value = false
        }
    }
    loadingMoreState.value = false
}
