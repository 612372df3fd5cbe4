/*
 * Debounced search step: when this suspend function is invoked, it waits 450 ms and then hands the
 * term and all shared search state to doSearch. The coroutine that runs it belongs to the caller.
 * Cancelling that coroutine during the delay ends it before doSearch runs. Each MutableState is
 * shared with the screen, and doSearch, not this class, reads and writes them.
 */
package com.drametor.app.ui.search

import androidx.compose.runtime.MutableState
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.MovieItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class DelayedSearch(
    private val term: String,
    private val scope: CoroutineScope,
    private val suggestions: MutableState<List<String>>,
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
) : suspend () -> Unit {
    override suspend fun invoke() {
        // wait for typing to settle before searching
        delay(450)
        // Passes the captured term and false as the last flag, where SuggestionAction passes true
        // for the same slot.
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
            term,
            false,
        )
    }
}
