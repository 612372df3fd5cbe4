package com.drametor.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.drametor.app.LifecycleObserverDisposable
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.HistoryItem
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail
import com.drametor.app.ui.components.SearchIcon
import com.drametor.app.ui.components.imgProxy
import com.drametor.app.ui.theme.brandDark
import com.drametor.app.ui.theme.brandTextSecondary
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.launch

private typealias Section = @Composable LazyItemScope.() -> Unit
private typealias Click = (MovieItem) -> Unit

/** Header tabs (key, label): the feed first, then category kinds shown as a paged grid. */
private val HOME_TABS = listOf(
    "home" to "For You", "trending" to "Trending", "action" to "Action", "romance" to "Romance",
    "horror" to "Horror", "scifi" to "Sci-Fi", "anime" to "Anime", "kdrama" to "K-Drama",
    "cdrama" to "C-Drama", "hollywood" to "Hollywood", "series" to "Series", "ugandawood" to "Ugandawood",
)

/** The discover row that already holds a category's first page. */
private fun categorySeed(data: DiscoverResponse, tab: String): List<MovieItem> = when (tab) {
    "trending" -> data.trending; "action" -> data.action; "romance" -> data.romance; "horror" -> data.horror
    "scifi" -> data.scifi; "anime" -> data.anime; "kdrama" -> data.korean; "cdrama" -> data.chinese
    "hollywood" -> data.hollywood; "series" -> data.series; "ugandawood" -> data.ugandawood; else -> emptyList()
}

/** True once the last laid-out item is within [margin] of the end. */
private fun nearEnd(total: Int, lastVisible: Int?, margin: Int) = total > 0 && (lastVisible ?: 0) >= total - margin

@Composable
fun HomeScreen(
    onMovieClick: (MovieItem) -> Unit,
    onSearch: (String) -> Unit,
    onHistoryClick: (HistoryItem) -> Unit = { onMovieClick(MovieItem(sid = it.sid, dp = it.dp, title = it.title, poster = it.poster)) },
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val repository = remember { MovieRepository() }
    val store = remember { AppDataStore(context) }
    val scope = rememberCoroutineScope()
    val listState: LazyListState = rememberLazyListState()
    val gridState: LazyGridState = rememberLazyGridState()
    val discoverData = remember { mutableStateOf(HomeCache.cachedDiscover) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val continueWatching = remember { mutableStateListOf<HistoryItem>() }
    val extraMovies = remember { mutableStateListOf<MovieItem>() }
    val loadingExtra = remember { mutableStateOf(false) }
    val hasMoreExtra = remember { mutableStateOf(true) }
    val morePage = remember { mutableIntStateOf(0) }
    val activeTab = remember { mutableStateOf(HOME_TABS[0].first) }
    val categoryPages = remember { mutableStateMapOf<String, Int>() }
    val categoryCache = remember { mutableStateMapOf<String, List<MovieItem>>() }
    val categoryHasMore = remember { mutableStateMapOf<String, Boolean>() }
    val categoryLoading = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val tab = activeTab.value
    val heroPool = discoverData.value?.featured.orEmpty().filter { it.poster.isNotBlank() }
    val feedNearEnd = remember { derivedStateOf { listState.layoutInfo.run { nearEnd(totalItemsCount, visibleItemsInfo.lastOrNull()?.index, 2) } } }
    val gridNearEnd = remember { derivedStateOf { gridState.layoutInfo.run { nearEnd(totalItemsCount, visibleItemsInfo.lastOrNull()?.index, 6) } } }

    LaunchedEffect(Unit) {
        if (discoverData.value == null) repository.getDiscover()
            .onSuccess { discoverData.value = it; HomeCache.cachedDiscover = it }
            .onFailure { loadError.value = repository.friendlyError(it) }
    }
    // Continue Watching is re-read from the store each time the screen resumes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) { continueWatching.clear(); continueWatching.addAll(store.getHistory()) }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on morePage as well, so a page that added nothing is followed by the next one.
    LaunchedEffect(feedNearEnd.value, morePage.intValue, discoverData.value) {
        if (feedNearEnd.value && discoverData.value != null) scope.launch {
            loadMoreExtra(repository, loadingExtra, hasMoreExtra, morePage, extraMovies, discoverData)
        }
    }
    // A category's first page is its discover row; with none, paging starts from page 1.
    LaunchedEffect(tab) {
        if (tab != HOME_TABS[0].first && categoryCache[tab] == null) {
            categoryCache[tab] = discoverData.value?.let { categorySeed(it, tab) }.orEmpty()
            if (categoryCache[tab].isNullOrEmpty()) categoryPages[tab] = 0
            loadCategory(categoryPages, tab, repository, categoryLoading, categoryCache, categoryHasMore)
        }
    }
    LaunchedEffect(tab, gridNearEnd.value, categoryPages[tab]) {
        if (tab != HOME_TABS[0].first && gridNearEnd.value && categoryHasMore[tab] != false) {
            loadCategory(categoryPages, tab, repository, categoryLoading, categoryCache, categoryHasMore)
        }
    }

    Column(Modifier.fillMaxSize().background(brandDark).statusBarsPadding()) {
        TextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            placeholder = { Text("Search movies & series", color = brandTextSecondary) },
            trailingIcon = { SearchIcon(Color.White, Modifier.size(20.dp).clickable { onSearch(query.value.trim()) }) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch(query.value.trim()) }),
        )
        LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            items(HOME_TABS.size, contentType = ItemContentTypeLookup(NullKeyFunction, HOME_TABS)) { i ->
                with(TabItemContent(HOME_TABS, activeTab)) { invoke(i) }
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp), contentAlignment = Alignment.Center) {
            val data = discoverData.value
            val items = categoryCache[tab].orEmpty()
            when {
                tab == HOME_TABS[0].first && data != null -> LazyColumn(
                    Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 96.dp),
                    content = HomeLazyColumnContent(heroPool, continueWatching, data, extraMovies, onMovieClick, loadingExtra, onHistoryClick),
                )
                tab != HOME_TABS[0].first && items.isNotEmpty() -> LazyVerticalGrid(
                    GridCells.Fixed(3), Modifier.fillMaxSize(), state = gridState, contentPadding = PaddingValues(8.dp, 0.dp, 8.dp, 96.dp),
                    content = HomeGridContent(items, onMovieClick, categoryLoading),
                )
                (tab == HOME_TABS[0].first && loadError.value == null) || categoryLoading.value ->
                    Text("Loading…", color = brandTextSecondary, fontSize = 13.sp)
                else -> Text(loadError.value ?: "Nothing to show here yet.", color = brandTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(24.dp))
            }
        }
    }
}

/** Full-width slides of the featured titles; tapping one opens it. */
@Composable
internal fun HeroCarousel(heroPool: List<MovieItem>, onMovieClick: (MovieItem) -> Unit) {
    HorizontalPager(rememberPagerState { heroPool.size }, Modifier.fillMaxWidth().height(220.dp)) { i ->
        val movie = heroPool[i]
        Box(Modifier.fillMaxSize().clickable(onClick = MovieClickAction(onMovieClick, movie)), contentAlignment = Alignment.BottomStart) {
            AsyncImage(imgProxy(movie.poster, 720), movie.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Text(movie.title, Modifier.padding(14.dp), color = Color.White, fontFamily = outfitFontFamily, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

internal fun heroSection(heroPool: List<MovieItem>, onMovieClick: Click): Section = { with(HeroCarouselItem(heroPool, onMovieClick)) { invoke() } }
internal fun continueWatchingSection(continueWatching: SnapshotStateList<HistoryItem>, onHistoryClick: (HistoryItem) -> Unit): Section =
    { with(HomeScreenContinueWatchingRail(continueWatching, onHistoryClick)) { invoke() } }

internal fun trendingSection(data: DiscoverResponse, onMovieClick: Click): Section = { CategoryRail("Trending Now", data.trending, "trending", onMovieClick = onMovieClick) }
internal fun hotSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HomeScreenHotRail(data, onMovieClick)) { invoke() } }
internal fun recommendedSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HomeScreenRecommendedRail(data, onMovieClick)) { invoke() } }
internal fun seriesSection(data: DiscoverResponse, onMovieClick: Click): Section = { CategoryRail("TV Series", data.series, "series", onMovieClick = onMovieClick) }
internal fun actionSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(ActionRailItem(data, onMovieClick)) { invoke() } }
internal fun comedySection(data: DiscoverResponse, onMovieClick: Click): Section = { CategoryRail("Comedy", data.comedy, "comedy", onMovieClick = onMovieClick) }
internal fun romanceSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HomeScreenRomanceRail(data, onMovieClick)) { invoke() } }
internal fun horrorSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HorrorRailItem(data, onMovieClick)) { invoke() } }
internal fun sciFiSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HomeScreenSciFiRail(data, onMovieClick)) { invoke() } }
internal fun thrillerSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HomeScreenThrillerRail(data, onMovieClick)) { invoke() } }
internal fun hollywoodSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HomeScreenHollywoodRail(data, onMovieClick)) { invoke() } }
internal fun moviesSection(data: DiscoverResponse, onMovieClick: Click): Section = { CategoryRail("Popular Movies", data.movies, "movies", onMovieClick = onMovieClick) }
internal fun ugandawoodSection(data: DiscoverResponse, onMovieClick: Click): Section = { CategoryRail("Ugandawood", data.ugandawood, "ugandawood", onMovieClick = onMovieClick) }
internal fun adultSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HomeScreenAdultRail(data, onMovieClick)) { invoke() } }
internal fun animeSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(AnimeRailItem(data, onMovieClick)) { invoke() } }
internal fun comingSoonSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(ComingSoonRailItem(data, onMovieClick)) { invoke() } }
internal fun koreanSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(KDramaRailItem(data, onMovieClick)) { invoke() } }
internal fun chineseSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(CDramaRailItem(data, onMovieClick)) { invoke() } }
internal fun hentaiSection(data: DiscoverResponse, onMovieClick: Click): Section = { with(HomeScreenHentaiRail(data, onMovieClick)) { invoke() } }

internal val extraMoviesHeader: Section = {
    Text("More to Watch", color = Color.White, fontFamily = outfitFontFamily, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
}

internal val categoryLoadingItem: @Composable LazyGridItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Color.Red, modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}
