/*
 * Builds a search screen that keeps the query, results, paging and suggestion state in remembered
 * MutableState holders, and hands those holders to helper functions so they can write back into
 * the same state. Each keystroke updates the query and asks for suggestions over a socket and,
 * after a short delay, over REST. It then clears the results (under two trimmed characters) or
 * starts a debounced search job. The keyboard search action, pull-to-refresh and the initial query
 * call AppDataStore.doSearch directly. doSearch increments a sequence counter, answers from the
 * search cache on a hit, and otherwise fetches page 1, writing results only while its sequence
 * number is still current; scrolling near the end of the grid starts a next-page load through
 * searchMore.
 */
package com.drametor.app.ui.search

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.api.SuggestWebSocket
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.SearchCacheCodec
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.theme.BrandAccent
import com.drametor.app.ui.theme.BrandDark
import com.drametor.app.ui.theme.BrandSurface
import com.drametor.app.ui.theme.BrandTextSecondary
import com.drametor.app.ui.theme.OutfitFontFamily
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    initialQuery: String = "",
    onBack: () -> Unit = emptyAction,
    onMovieClick: (MovieItem) -> Unit
) {
    // The repository and store are remembered so recomposition reuses the same instances; the
    // store is built from the context present at first composition.
    val repository = remember { MovieRepository() }
    val context = LocalContext.current
    val store = remember { AppDataStore(context) }
    val scope = rememberCoroutineScope()
    // Each value is kept both as a MutableState holder and as a delegated var: the var is used
    // inside this composable, while the holder is passed to doSearch and the other helpers so they
    // read and write the same state.
    val queryState = remember { mutableStateOf(initialQuery) }
    var query by queryState
    val resultsState = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    var results by resultsState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val searchJobState = remember { mutableStateOf<Job?>(null) }
    var searchJob by searchJobState
    // Paging
    val searchPageState = remember { mutableStateOf(1) }
    var searchPage by searchPageState
    val searchHasMoreState = remember { mutableStateOf(true) }
    var searchHasMore by searchHasMoreState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val searchSeqState = remember { mutableStateOf(0) } // incremental guard
    // Read-only delegate: writes go through searchSeqState.value, which is what both the typing
    // handler and doSearch increment.
    val searchSeq by searchSeqState
    // Live suggestions via WebSocket with REST fallback
    val suggestionsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var suggestions by suggestionsState
    val suggestJobState = remember { mutableStateOf<Job?>(null) }
    var suggestJob by suggestJobState
    val gridState = rememberLazyGridState()
    // The socket callback is created once inside remember, so it reads the query through this
    // updated state to see the latest text rather than the text at first composition.
    val currentQuery = rememberUpdatedState(query)

    // Binds every state holder so callers pass only the term; clearSuggestions defaults to false.
    fun doSearch(term: String, clearSuggestions: Boolean = false) = store.doSearch(scope, suggestionsState, searchJobState,
        searchSeqState, resultsState, loadingState, searchPageState, searchHasMoreState, loadingMoreState, repository, term,
        clearSuggestions)

    // Created once per composition; the callback ignores its first argument and passes the items,
    // the current query and the suggestions holder to updateSearchSuggestions on the composition
    // scope.
    val suggestSocket = remember {
        SuggestWebSocket { _, items ->
            scope.launch { updateSearchSuggestions(items, currentQuery, suggestionsState) }
        }
    }

    // Load-more trigger: when within 6 items of the end of the grid.
    val shouldLoadMore by remember {
        // derivedStateOf re-reads the layout on every scroll, but it only notifies readers when
        // the boolean flips. Example: with 30 items, a last visible index of 24 gives 24 >= 24,
        // which is true, while index 23 gives false; an empty grid (total 0) is always false.
        derivedStateOf {
            val total = gridState.layoutInfo.totalItemsCount
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            total > 0 && lastVisible >= total - 6
        }
    }
    // Keyed on the boolean, so a load starts when it turns true; staying true does not fire again
    // until it drops to false and rises again.
    LaunchedEffect(shouldLoadMore) {
        // Only paginate if there's an active search query
        if (shouldLoadMore && query.trim().length >= 2) {
            // Launched in the outer scope rather than run inline, so the load is not cancelled
            // when shouldLoadMore flips back and this effect restarts.
            scope.launch {
                // State is passed as getter and setter lambdas, so searchMore reads each value at
                // the moment it needs it instead of a snapshot taken here; sanitizeItems is passed
                // as a function argument.
                searchMore(repository, { loading }, { loadingMore }, { searchHasMore }, { searchSeq }, { query },
                    { searchPage }, { searchPage = it }, { results }, { results = it }, { searchHasMore = it },
                    { loadingMore = it }, SearchCacheCodec::sanitizeItems)
            }
        }
    }

    // Runs once each time the screen enters composition; the returned SearchScreenDisposer
    // receives the socket and both job holders for when the screen leaves.
    DisposableEffect(Unit) {
        suggestSocket.connect()
        SearchScreenDisposer(suggestSocket, searchJobState, suggestJobState)
    }

    // remember keeps only the first initialQuery, so this effect copies a later value into the
    // query and reruns the search; a blank value leaves the current state untouched.
    LaunchedEffect(initialQuery) {
        if (initialQuery.isNotBlank()) {
            query = initialQuery
            doSearch(initialQuery)
        }
    }

    // An empty trimmed input clears the suggestions and sends nothing. Otherwise the socket gets
    // the query at once and REST is tried after a delay. An empty REST reply does not overwrite
    // what the socket delivered, and a failed request leaves the previous list in place.
    fun fetchSuggestions(text: String) {
        val q = text.trim()
        if (q.isEmpty()) {
            suggestions = emptyList()
            return
        }
        suggestSocket.sendQuery(q)
        suggestJob?.cancel()
        suggestJob = scope.launch {
            // Debounce: typing "ab" then "abc" within 100 ms cancels the first job before its
            // request is sent, so only "abc" reaches REST.
            delay(100)
            try {
                val reply = repository.getSearchSuggestions(q)
                if (reply.isNotEmpty()) suggestions = reply
            } catch (_: Exception) {
            }
        }
    }

    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BrandDark)
            .statusBarsPadding()
    ) {
        // ── Search header ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(40.dp)
            ) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
            }

            Spacer(modifier = Modifier.width(2.dp))

            // Each keystroke cancels the pending search job first, so a stale debounced search
            // cannot run after the text has changed.
            OutlinedTextField(
                value = query,
                onValueChange = { q ->
                    query = q
                    fetchSuggestions(q)
                    searchJob?.cancel()
                    val submittedQuery = q.trim()
                    if (submittedQuery.length < 2) {
                        // A next-page load still in flight is for the old query; the bump drops it.
                        searchSeqState.value++
                        results = emptyList()
                        // Cancelling the job does not reset loading, so it is cleared here to drop
                        // the spinner for a query too short to search.
                        loading = false
                    } else {
                        // Debounce typing before running the search.
                        searchJob = scope.launch {
                            // The launched job is stored in searchJob, so the next keystroke's
                            // cancel reaches it; DelayedSearch is built with the same holders and
                            // store::doSearch and invoked right away.
                            DelayedSearch(submittedQuery, scope, suggestionsState, searchJobState, searchSeqState,
                                resultsState, loadingState, searchPageState, searchHasMoreState, loadingMoreState,
                                repository, store::doSearch)()
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search", color = BrandTextSecondary) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = BrandTextSecondary) },
                trailingIcon = {
                    if (query.isNotBlank()) {
                        // ClearAction receives setters only for the query, the results and the
                        // suggestions.
                        IconButton(onClick = ClearAction({ query = it }, { results = it }, { suggestions = it })) {
                            Icon(Icons.Default.Close, contentDescription = "Clear", tint = BrandTextSecondary)
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        keyboardController?.hide()
                        suggestions = emptyList()
                        doSearch(query, true)
                    }
                ),
                singleLine = true,
                shape = RoundedCornerShape(24.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = BrandSurface,
                    unfocusedContainerColor = BrandSurface,
                    focusedBorderColor = BrandAccent,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
                )
            )
        }

        // Uses the same two-character threshold as searching, so a list left over from a longer
        // query hides once the text is cut back.
        if (suggestions.isNotEmpty() && query.trim().length >= 2) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 2.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xF7101622),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
                shadowElevation = 10.dp
            ) {
                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    // At most six suggestions are shown, whatever the list size.
                    suggestions.take(6).forEachIndexed { index, suggestion ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = SuggestionAction(keyboardController, suggestion, queryState, suggestionsState,
                                    scope, searchJobState, searchSeqState, resultsState, loadingState, searchPageState,
                                    searchHasMoreState, loadingMoreState, repository, store::doSearch))
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = BrandAccent
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(
                                text = suggestion,
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = OutfitFontFamily,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            Text(
                                text = "↗",
                                color = BrandTextSecondary,
                                fontSize = 14.sp
                            )
                        }
                        // Draws dividers only between shown rows. With 8 suggestions, rows 0–5
                        // show and dividers follow rows 0–4 (index < 5); with 3 suggestions,
                        // dividers follow rows 0 and 1.
                        if (index < suggestions.size - 1 && index < 5) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 12.dp),
                                color = Color.White.copy(alpha = 0.05f)
                            )
                        }
                    }
                }
            }
        }

        // ── Results ──
        // Pull down to refresh re-runs the current query.
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = {
                val q = query.trim()
                if (q.length >= 2) {
                    // Cancels any pending debounced search before refreshing. The indicator
                    // follows loading, so it clears when doSearch resets that flag; a cached query
                    // is answered from the cache without a request.
                    searchJob?.cancel()
                    doSearch(query)
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
        // The spinner shows only when there is nothing else to display; existing results stay
        // visible while a newer search is loading.
        if (loading && results.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BrandAccent)
            }
        } else if (results.isNotEmpty()) {
            // Shares gridState with shouldLoadMore, which watches this grid's layout to trigger
            // paging.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // SearchGridContent returns a block for the grid scope, which is invoked here with
                // this.
                SearchGridContent(resultsState, onMovieClick, loadingMoreState)(this)
            }
        } else if (query.isNotBlank()) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                Text(text = "No results found for '$query'", color = BrandTextSecondary, fontSize = 13.sp)
            }
        }
        }
    }
}

// Runs a fresh first-page search; results of stale searches are ignored via searchSeq. A query
// found in the search cache is answered from it without a request.
internal fun AppDataStore.doSearch(
    scope: CoroutineScope,
    suggestions: MutableState<List<String>>,
    searchJob: MutableState<Job?>,
    searchSeq: MutableState<Int>,
    results: MutableState<List<MovieItem>>,
    loading: MutableState<Boolean>,
    searchPage: MutableState<Int>,
    searchHasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    repository: MovieRepository,
    term: String,
    clearSuggestions: Boolean,
) {
    // The keyboard search action passes true; typing and refresh keep the suggestion list.
    if (clearSuggestions) suggestions.value = emptyList()
    // Cancels the job held in the shared holder, so an earlier first-page request is stopped, not
    // just ignored.
    searchJob.value?.cancel()
    // Example: search A takes seq 3, then a new search takes 4; when A's reply arrives it sees 4
    // != 3 and leaves the results alone.
    val mySeq = searchSeq.value + 1
    searchSeq.value = mySeq
    val q = term.trim()
    // A blank term does no request and resets paging to page 1 with more pages assumed; the
    // increment above still invalidates older work.
    if (q.isEmpty()) {
        results.value = emptyList()
        loading.value = false
        searchPage.value = 1
        searchHasMore.value = true
        return
    }
    // Cleared before the cache lookup, so both the cache path and the network path start without a
    // next-page load marked as running.
    loadingMore.value = false
    // On a cache hit the results appear at once; hasMore stays true so scrolling can still ask for
    // page 2.
    SearchCacheCodec.lookup(searchCache(), q)?.let { cached ->
        results.value = cached
        searchPage.value = 1
        searchHasMore.value = true
        loading.value = false
        return
    }
    // Set before launching, so the spinner or refresh indicator shows in the same frame.
    loading.value = true
    searchJob.value = scope.launch {
        try {
            val res = repository.search(q, 1)
            // The check comes after the suspending call and before any write, so a newer search's
            // state is never overwritten.
            if (searchSeq.value != mySeq) return@launch
            res.onSuccess { response ->
                results.value = SearchCacheCodec.sanitizeItems(response.items)
                searchPage.value = 1
                // An empty first page marks the end, so no next-page load follows; the cache
                // receives the unsanitized items.
                searchHasMore.value = response.items.isNotEmpty()
                setSearchCache(SearchCacheCodec.upsert(searchCache(), q, response.items))
            }
            // A failed result clears the list only if this search is still the latest.
            if (res.exceptionOrNull() != null && searchSeq.value == mySeq) {
                results.value = emptyList()
            }
        } catch (e: Exception) {
            // CancellationException is an Exception, so a cancelled job lands here too. When the
            // cancel comes from doSearch, the counter was already incremented, so this guard
            // leaves the state alone.
            if (searchSeq.value == mySeq) results.value = emptyList()
        } finally {
            // Only the current search resets loading; a newer search owns the flag.
            if (searchSeq.value == mySeq) loading.value = false
        }
    }
}
