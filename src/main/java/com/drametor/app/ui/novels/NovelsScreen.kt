/*
 * A Compose screen that lists manga and novels in a three-column grid, with a search field, source
 * filter chips and suggestion chips above it. It shows NovelsCache.cachedNovels at once, fetches
 * trending page 1 on first composition, and asks loadNextNovelsPage for more when the end of the
 * grid scrolls near. A search replaces the list and turns hasMore off, which stops paging and also
 * makes a trending reply still in flight drop its data. The grid shows a filtered and reordered
 * view of novelsList, recomputed only when the list or the filter changes.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.NovelItem
import com.drametor.app.ui.components.SearchIcon
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandDark
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each pair maps a source key to its chip label. The filter below compares the key with
 * NovelItem.source, ignoring case, and "all" skips filtering.
 */
val NOVEL_FILTERS = listOf(
    "all"        to "All",
    "mangafire"  to "🔥 MangaFire",
    "mangadex"   to "Manga & Manhwa",
    "royalroad"  to "Web Novels",
)

/**
 * Labels keep the fire emoji for display. It is removed before the text is used as a query, both
 * at the chip click and again in performSearch.
 */
val NOVEL_SUGGESTIONS = listOf(
    "🔥 Naruto", "🔥 One Piece", "🔥 Solo Leveling",
    "🔥 Jujutsu Kaisen", "🔥 Chainsaw Man", "🔥 Demon Slayer",
    "🔥 Bleach", "🔥 Attack on Titan", "🔥 Berserk",
    "🔥 Black Clover", "🔥 Tokyo Ghoul",
)

@Composable
fun NovelsScreen(
    onNovelClick: (NovelItem) -> Unit
) {
    // remember keeps one repository for as long as the screen stays in composition, instead of
    // creating one per recomposition.
    val repo = remember { MovieRepository() }
    // Coroutines launched from this scope outlive the LaunchedEffect blocks that start them, so a
    // page load is not cancelled when the effect's keys change. The scope ends when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()

    var searchQuery = remember { mutableStateOf("") }
    var selectedFilter = remember { mutableStateOf("all") }
    // Starting from the cache lets a return visit show the old list at once. The loading spinner
    // is on only when nothing is cached.
    var novelsList = remember { mutableStateOf(NovelsCache.cachedNovels) }
    var loading = remember { mutableStateOf(NovelsCache.cachedNovels.isEmpty()) }
    // hasMore also marks the mode. It is true while trending is shown and more pages may exist,
    // and false while search results are shown or after the server reports no more pages.
    var currentPage = remember { mutableStateOf(1) }
    var hasMore = remember { mutableStateOf(true) }
    var loadingMore = remember { mutableStateOf(false) }

    val shouldLoadMore = remember {
        derivedStateOf {
            // With nothing visible the index falls back to 0. So if the grid has any items, the
            // check below is true whenever the total is 6 or less.
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = gridState.layoutInfo.totalItemsCount
            // Example: with 24 items and the last visible one at index 18, 18 >= 24 - 6 is true,
            // while at index 17 it is false. The total counts grid items, which means only the
            // filtered entries plus the page spinner item when it is shown.
            total > 0 && lastVisible >= total - 6
        }
    }

    // This always asks for page 1 with 24 entries. reset = false leaves the spinner, the page and
    // hasMore as they are, so a cached list stays on screen while it is refreshed.
    fun loadTrending(reset: Boolean = true) {
        if (reset) {
            loading.value = true
            currentPage.value = 1
            hasMore.value = true
        }
        coroutineScope.launch {
            // On failure the spinner is cleared only while hasMore is still true, so a stale
            // trending failure cannot hide the spinner of a search started since.
            repo.getNovelsTrending(1, 24)
                .onSuccess { data ->
                    // A search made meanwhile (it turns hasMore off) owns the list and the spinner.
                    if (!hasMore.value) return@onSuccess
                    novelsList.value = data.trending
                    // Only a first-page list is cached, and that cache is what the screen starts
                    // from next time.
                    if (currentPage.value == 1) NovelsCache.cachedNovels = data.trending
                    loading.value = false
                    // The server's flag decides whether scrolling near the end fetches another
                    // page.
                    hasMore.value = data.hasMore
                }
                .onFailure { if (hasMore.value) loading.value = false }
        }
    }

    // The reset (spinner on, page 1) happens only when nothing is cached.
    LaunchedEffect(Unit) { loadTrending(reset = NovelsCache.cachedNovels.isEmpty()) }

    // This is keyed on the boolean and the list size, so it reruns when the value flips or a page
    // is appended while the end stays in view, not on every scroll frame. It does nothing during a
    // search (non-blank query), during the initial load, while a page is already loading, or after
    // the last page.
    LaunchedEffect(shouldLoadMore.value, novelsList.value.size) {
        if (shouldLoadMore.value && !loading.value && !loadingMore.value && hasMore.value && searchQuery.value.isBlank()) {
            // loadingMore is set before the launch, so a rerun of this effect cannot start a
            // second load of the same page.
            loadingMore.value = true
            // loadNextNovelsPage receives the MutableState holders themselves, not their current
            // values.
            coroutineScope.launch { loadNextNovelsPage(repo, currentPage, novelsList, hasMore, loadingMore) }
        }
    }

    // The qualified name points at the top-level performSearch below, not at this local
    // one-argument wrapper.
    fun performSearch(query: String) =
        com.drametor.app.ui.novels.performSearch(coroutineScope, loading, currentPage, hasMore, repo, novelsList, query)

    // Example: sources royalroad, mangafire, mangadex under "all" show as mangafire, royalroad,
    // mangadex. compareBy puts false before true, so MangaFire entries come first, and sortedWith
    // is stable, so the rest keep their order.
    val filtered = remember(novelsList.value, selectedFilter.value) {
        val base = when (selectedFilter.value) {
            "all" -> novelsList.value
            else  -> novelsList.value.filter { n ->
                n.source.equals(selectedFilter.value, true)
            }
        }
        // MangaFire results first
        base.sortedWith(compareBy { !it.source.equals("mangafire", true) })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brandDark)
            .statusBarsPadding()
    ) {
        // ── Search bar + filters ─────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xF2071522))
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            // Search bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Color(0xFF141E2B))
                    .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(19.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SearchIcon(tint = Color(0xFF9CA3AF), modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Box(modifier = Modifier.weight(1f)) {
                        // The hint shows only for an empty query. A query of only spaces hides the
                        // hint, yet the Search label stays hidden too.
                        if (searchQuery.value.isEmpty()) {
                            Text("Search MangaFire, MangaDex, novels…",
                                color = Color(0xFF9CA3AF), fontSize = 12.sp,
                                fontFamily = outfitFontFamily)
                        }
                        // The keyboard's Search key runs performSearch even for a blank query,
                        // which reloads trending. The label below is offered only for non-blank
                        // text.
                        BasicTextField(
                            value = searchQuery.value,
                            onValueChange = { searchQuery.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = Color.White, fontSize = 13.sp, fontFamily = outfitFontFamily),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { performSearch(searchQuery.value) }),
                            singleLine = true,
                            cursorBrush = SolidColor(brandAccent)
                        )
                    }
                    if (searchQuery.value.isNotBlank()) {
                        Text(
                            "Search",
                            modifier = Modifier
                                .clickable { performSearch(searchQuery.value) }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            color = brandAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            fontFamily = outfitFontFamily
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Source filter chips
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(NOVEL_FILTERS.size) { i -> FilterChipItem(NOVEL_FILTERS, selectedFilter)(this, i) }
            }

            // Suggestion chips
            LazyRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(NOVEL_SUGGESTIONS.size) { i ->
                    val sug = NOVEL_SUGGESTIONS[i]
                    // The click handler comes from SuggestionClick. It gets the text with the
                    // emoji already stripped, the query state and the states that performSearch
                    // uses.
                    Surface(
                        modifier = Modifier.clickable(onClick = SuggestionClick(sug.replace("🔥", "").trim(), searchQuery,
                            coroutineScope, loading, currentPage, hasMore, repo, novelsList)),
                        shape = RoundedCornerShape(10.dp),
                        color = Color.White.copy(alpha = 0.08f),
                        border = BorderStroke(0.5.dp, brandAccent.copy(alpha = 0.35f))
                    ) { SuggestionText(sug)() }
                }
            }
        }

        // ── Grid ─────────────────────────────────────────────────────────────
        if (loading.value) {
            // The whole grid is replaced by this spinner during the first load, a trending reset
            // and every search.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = brandAccent)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 90.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Cells index into filtered, not into novelsList, so each position matches the
                // reordered list.
                itemsIndexed(filtered, key = NovelGridKey) { idx, _ ->
                    NovelItemCell(filtered, onNovelClick)(this, idx)
                }

                // The spinner is a grid item of its own, so it is counted in the total that
                // shouldLoadMore compares against.
                if (loadingMore.value) {
                    item(span = FullRowSpan) {
                        CircularProgressIndicator(color = brandAccent)
                    }
                }
            }
        }
    }
}

/**
 * The search behind the field, the "Search" label and the suggestion chips, over the screen's
 * states. A blank query reloads trending page 1.
 */
internal fun performSearch(
    coroutineScope: CoroutineScope,
    loading: MutableState<Boolean>,
    currentPage: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    repo: MovieRepository,
    novelsList: MutableState<List<NovelItem>>,
    query: String
) {
    // Stripping the emoji means a lone "🔥" or a query of spaces counts as blank.
    val clean = query.replace("🔥", "").trim()
    // This branch repeats loadTrending with reset, except that it always writes the cache, because
    // the page is always 1.
    if (clean.isBlank()) {
        loading.value = true
        currentPage.value = 1
        hasMore.value = true
        coroutineScope.launch {
            repo.getNovelsTrending(1, 24)
                .onSuccess { data ->
                    // As in loadTrending: a search made meanwhile keeps its results.
                    if (!hasMore.value) return@onSuccess
                    novelsList.value = data.trending
                    NovelsCache.cachedNovels = data.trending
                    loading.value = false
                    hasMore.value = data.hasMore
                }
                .onFailure { if (hasMore.value) loading.value = false }
        }
        return
    }
    loading.value = true
    // Search results are a single page. With hasMore false the paging effect never fetches more
    // for them, and it stays false until a blank search or a trending reply sets it again.
    // currentPage is left unchanged.
    hasMore.value = false
    coroutineScope.launch {
        // Unlike the trending replies, search results are applied without any check, so among
        // overlapping searches the reply that arrives last decides the list.
        repo.searchNovels(clean)
            .onSuccess { data ->
                novelsList.value = data.items
                loading.value = false
            }
            .onFailure { loading.value = false }
    }
}
