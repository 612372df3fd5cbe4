/*
 * Handles a tap on one suggestion: it hides the soft keyboard, writes the suggestion into the
 * query field, clears the suggestion list and starts a search at once through doSearch. Unlike
 * DelayedSearch there is no wait, and the last flag it passes is true instead of false. Every
 * state holder is shared with the screen, so these writes are what the screen shows next.
 */
package com.drametor.app.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.MovieItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class SuggestionAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val sug: String,
    private val query: MutableState<String>,
    private val suggestions: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val searchJob: MutableState<Job?>,
    private val searchSeq: MutableState<Int>,
    private val results: MutableState<List<MovieItem>>,
    private val loading: MutableState<Boolean>,
    private val searchPage: MutableState<Int>,
    private val searchHasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val repository: MovieRepository,
    private val doSearch: (
        CoroutineScope,
        MutableState<List<String>>,
        MutableState<Job?>,
        MutableState<Int>,
        MutableState<List<MovieItem>>,
        MutableState<Boolean>,
        MutableState<Int>,
        MutableState<Boolean>,
        MutableState<Boolean>,
        MovieRepository,
        String,
        Boolean
    ) -> Unit,
) : () -> Unit {
    override fun invoke() {
        keyboardController?.hide()
        query.value = sug
        // Emptied before doSearch runs, so the list is already empty when the search starts.
        suggestions.value = emptyList()
        // Searches with sug, the same text just written to query, so the field and the search
        // agree.
        doSearch.invoke(
            scope,
            suggestions,
            searchJob,
            searchSeq,
            results,
            loading,
            searchPage,
            searchHasMore,
            loadingMore,
            repository,
            sug,
            true,
        )
    }
}
