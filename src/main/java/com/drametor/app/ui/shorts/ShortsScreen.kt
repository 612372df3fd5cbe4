/*
 * Runs the shorts tab: one list of shorts, held in Compose state and copied into ShortsCache after
 * each load, feeds both a browsing view (tab row plus a LazyColumn of rails and a grid) and a
 * full-screen vertical player. activeIndex picks the view: -1 shows browsing, any other value is
 * the page the player opens at, as set by open. More shorts load when the list starts empty, when
 * the column's last visible item comes within three of the end, and when the player reaches the
 * last two pages, each time through loadNextShorts. Episode sheets, picks and per-short episode
 * numbers live in ShortsPlayerOverlay and are dropped when it leaves composition.
 */
package com.drametor.app.ui.shorts

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.api.ResolveUtil
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.PlayerOptionsSheet
import com.drametor.app.ui.theme.brandDark
import com.drametor.app.ui.theme.outfitFontFamily

// Header tabs: "ShortTV" is this screen, "Channel" goes home, the others search their name.
private val SHORTS_TABS = listOf("ShortTV", "Channel", "Romance", "Revenge", "CEO")

/**
 * The shorts tab: hero, filter and provider chips, provider / pick / genre rails and a 3-wide grid
 * over one paged list of shorts; opening a short shows that list full-screen at the short.
 */
@Composable
fun ShortsScreen(
    onGoHome: () -> Unit = ShortsScreenNoOp,
    onSearchSubmit: (String) -> Unit = ShortsScreenNoOpString,
    onOpenSubscription: () -> Unit = ShortsScreenNoOpAction,
) {
    val context = LocalContext.current
    val repository = remember { MovieRepository() }
    val store = remember { AppDataStore(context) }
    // One list for the feed and the player pages; -1 = no short open.
    val items = remember { mutableStateOf(ShortsCache.cachedItems) }
    val activeIndex = remember { mutableStateOf(-1) }
    val page = remember { mutableIntStateOf(0) }
    val loadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(true) }
    val filter = remember { mutableStateOf("latest") }
    val selectedPd = remember { mutableStateOf("all") }
    val listState = rememberLazyListState()
    // derivedStateOf makes readers recompose only when this flag flips, not on every scroll frame.
    // For example, 20 items with last visible index 17 gives 17 >= 17, so true; an empty list is
    // always false.
    val nearEnd = remember {
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    // Keyed on Unit, so this runs once per entry into composition and fetches only when the cache
    // gave nothing.
    LaunchedEffect(Unit) { if (items.value.isEmpty()) loadNextShorts(repository, loadingMore, hasMore, page, items) }
    // Keyed on the flag, so it runs on each flip; staying near the end does not repeat the load,
    // but once new items push the end away the flag turns false and can fire again later.
    LaunchedEffect(nearEnd.value) { if (nearEnd.value) loadNextShorts(repository, loadingMore, hasMore, page, items) }

    Box(Modifier.fillMaxSize().background(brandDark)) {
        if (activeIndex.value < 0) {
            val pool = items.value
            // The picked provider's rail comes first.
            val orderedPdIds = PD_PLATFORMS.map { it.first }.sortedBy { it != selectedPd.value }
            // All three rails are recomputed from the whole pool on each recomposition and hold at
            // most ten shorts; a rating that doesn't parse as a float sorts as 0.
            val railNew = pool.sortedByDescending { it.year }.take(10)
            val railTop = pool.sortedByDescending { it.rating.toFloatOrNull() ?: 0f }.take(10)
            val railEps = pool.sortedByDescending { it.totalEpisodes }.take(10)
            // The genre key is the first genreTags entry, or the genre text before its first
            // comma, trimmed and lower-cased; for example genre "romance, drama" with no tags
            // gives "romance", titled "Romance". Blank keys are dropped and groupBy keeps
            // first-seen order.
            val genreRails = pool.groupBy { (it.genreTags?.firstOrNull() ?: it.genre.substringBefore(',')).trim().lowercase() }
                .filterKeys { it.isNotBlank() }.map { (g, list) -> g.replaceFirstChar { it.uppercase() } to list }
            // "latest" sorts by year and "hottest" by rating, both descending; any other filter
            // value keeps the feed's own order.
            val gridItems = when (filter.value) {
                "latest" -> pool.sortedByDescending { it.year }
                "hottest" -> pool.sortedByDescending { it.rating.toFloatOrNull() ?: 0f }
                else -> pool
            }
            Column(Modifier.fillMaxSize()) {
                LazyRow(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // Tabs have a content type but no key, so items are identified by position.
                    items(SHORTS_TABS.size, contentType = ShortsTabContentTypeAt(ShortsTabNullKey, SHORTS_TABS)) { i ->
                        ShortsTabContent(SHORTS_TABS, i, onGoHome, onSearchSubmit)
                    }
                }
                // weight(1f) gives the column all height below the tab row; listState is the same
                // one nearEnd reads, which ties scrolling to paging.
                LazyColumn(Modifier.weight(1f), listState, PaddingValues(bottom = 80.dp), content = ShortsLazyColumnContent(
                    pool, orderedPdIds, railNew, railTop, railEps, genreRails, gridItems, items, activeIndex, filter, selectedPd,
                    ShortsPdLabel, loadingMore))
            }
        } else {
            // listState is remembered in ShortsScreen, not in the column, so the browsing scroll
            // position survives while the player is shown.
            ShortsPlayerOverlay(items, activeIndex, repository, store, loadingMore, hasMore, page, onOpenSubscription)
        }
    }
}

/** Loads the next feed page and keeps the process-wide copy in step. */
private suspend fun loadNextShorts(
    repository: MovieRepository,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    items: MutableState<List<MovieItem>>,
) {
    // The cache is overwritten after every load attempt with whatever list items then holds.
    loadNextShortsPage(repository, loadingMore, hasMore, page, items)
    ShortsCache.cachedItems = items.value
}

/** Opens [movie] at its place in the list, adding it at the end when the list lacks it. */
internal fun open(items: MutableState<List<MovieItem>>, activeIndex: MutableState<Int>, movie: MovieItem) {
    // Shorts are matched by sid and the first match wins.
    val index = items.value.indexOfFirst { it.sid == movie.sid }
    if (index >= 0) {
        activeIndex.value = index
    } else {
        // For example, with five shorts and movie absent the list grows to six and the player
        // opens at index 5.
        items.value = items.value + movie
        activeIndex.value = items.value.lastIndex
    }
}

/** The list full-screen, one short per page, starting at the opened one; back closes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShortsPlayerOverlay(
    items: MutableState<List<MovieItem>>,
    activeIndex: MutableState<Int>,
    repository: MovieRepository,
    store: AppDataStore,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    onOpenSubscription: () -> Unit,
) {
    // Context may not be an Activity; then activity is null and the system bars are left as they
    // are.
    val activity = LocalContext.current as? Activity
    val isMuted = remember { mutableStateOf(false) }
    val showPlayerOptions = remember { mutableStateOf(false) }
    // Episode sheet of the short whose label was tapped, and the picks it hands to that page.
    val showEpisodeSheet = remember { mutableStateOf(false) }
    val activeEpisodeShort = remember { mutableStateOf(MovieItem()) }
    val sheetTotal = remember { mutableStateOf(0) }
    val epPick = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val epPickSeq = remember { mutableIntStateOf(0) }
    val activeEp = remember { mutableIntStateOf(1) }
    val activeEpBySid = remember { mutableStateOf(mapOf<String, Int>()) }
    // Read once when the overlay enters, so a VIP change made while it stays open is not seen
    // here.
    val hasVip = remember { store.isVip() }
    // The pager opens at activeIndex, and its page count is read through a lambda on the list, so
    // pages added by later loads appear without rebuilding the pager.
    val pagerState = rememberPagerState(activeIndex.value) { items.value.size }
    // Setting -1 swaps back to the browsing view, which removes this overlay and runs the dispose
    // block below.
    BackHandler { activeIndex.value = -1 }
    DisposableEffect(Unit) {
        // System bars are hidden on entry; showSystemBarsOnDispose returns the effect result that
        // runs when the overlay leaves composition.
        activity?.window?.let { w -> WindowCompat.getInsetsController(w, w.decorView).hide(WindowInsetsCompat.Type.systemBars()) }
        showSystemBarsOnDispose(activity)
    }
    // Paging near the end of the list loads the next feed page.
    LaunchedEffect(pagerState.currentPage) {
        // Keyed on the current page, so each page change checks again; for example with 10 shorts,
        // reaching page 8 gives 8 >= 8 and loads.
        if (pagerState.currentPage >= items.value.size - 2) loadNextShorts(repository, loadingMore, hasMore, page, items)
    }
    // Pages are keyed by sid so each keeps its player state as the list grows; the pager, like
    // other lazy layouts, rejects duplicate keys.
    VerticalPager(pagerState, Modifier.fillMaxSize().background(Color.Black), key = { items.value[it].sid }) { p ->
        val pageItem = items.value[p]
        val isCurrent = pagerState.currentPage == p
        // A short resumes at its episode from activeEpBySid, defaulting to 1; only the current
        // page reports episode changes, so off-screen pages cannot overwrite activeEp.
        ShortItemPlayer(
            pageItem, isCurrent, activeEpBySid.value[pageItem.sid] ?: 1, repository, store, isMuted, showPlayerOptions, epPick, epPickSeq,
            onEpChanged = if (isCurrent) onActiveEpisodeChange(pageItem, activeEp, activeEpBySid) else ShortItemPlayerNoOpIntCallback(),
            onOpenEpisodes = onOpenEpisodeList(pageItem, activeEpisodeShort, sheetTotal, showEpisodeSheet),
        )
    }
    if (showEpisodeSheet.value) {
        // Episodes past the free allowance are locked without VIP.
        val freeEps = ResolveUtil.freeEpisodeLimit(sheetTotal.value)
        ModalBottomSheet(onDismissRequest = { showEpisodeSheet.value = false }, containerColor = brandDark) {
            Text(activeEpisodeShort.value.title, Modifier.padding(horizontal = 16.dp), Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
            // Six fixed columns and a 360 dp height cap, so long episode lists scroll inside the
            // sheet.
            LazyVerticalGrid(GridCells.Fixed(6), Modifier.heightIn(max = 360.dp), contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = EpisodeGridContent(sheetTotal.value, activeEpisodeShort.value, hasVip, freeEps, activeEpBySid, onOpenSubscription,
                    showEpisodeSheet, epPick, epPickSeq, activeEp))
        }
    }
    if (showPlayerOptions.value) PlayerOptionsSheet(onDismiss = { showPlayerOptions.value = false })
}
