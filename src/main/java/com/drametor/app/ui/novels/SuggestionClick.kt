/*
 * Click handler for a search suggestion: it copies the suggestion text into the search query
 * state, then passes that same text, with the shared loading, page, hasMore and list states, to
 * performSearch.
 */
package com.drametor.app.ui.novels

import androidx.compose.runtime.MutableState
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.NovelItem
import kotlinx.coroutines.CoroutineScope

internal class SuggestionClick(
    private val clean: String,
    private val searchQuery: MutableState<String>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val repository: MovieRepository,
    private val novelsList: MutableState<List<NovelItem>>
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = clean
        performSearch(scope, loading, page, hasMore, repository, novelsList, clean)
    }
}
