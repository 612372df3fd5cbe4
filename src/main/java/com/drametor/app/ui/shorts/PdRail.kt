package com.drametor.app.ui.shorts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.model.PdItem
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Short-drama providers (id, label); "all" is the id of no provider. */
internal val PD_PLATFORMS: List<Pair<String, String>> = listOf(
    "reelbox" to "ReelBox",
    "dramaloop" to "DramaLoop",
    "shortwave" to "ShortWave",
)

// A provider rail pages by asking the next of these genres.
private val PD_QUERIES = listOf("romance", "revenge", "ceo", "werewolf", "fantasy", "historical", "comedy", "family")

/** One provider's rail: its dramas, one genre query at a time, loading the next near the end. */
@Composable
internal fun PdRail(platform: String, label: String, onOpen: (PdItem) -> Unit) {
    val repository = remember { MovieRepository() }
    val scope = rememberCoroutineScope()
    val railItems = remember(platform) { mutableStateListOf<PdItem>() }
    val loading = remember(platform) { mutableStateOf(false) }
    val hasMore = remember(platform) { mutableStateOf(true) }
    val queryIdx = remember(platform) { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    val nearEnd = remember {
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 3
        }
    }
    LaunchedEffect(platform) { pdRailLoadQuery(scope, repository, platform, loading, railItems, hasMore, 0) }
    LaunchedEffect(nearEnd.value) { if (nearEnd.value) pdRailLoadMore(scope, loading, hasMore, queryIdx, repository, platform, railItems) }
    // A provider with nothing to show leaves no empty row behind.
    if (railItems.isEmpty() && !loading.value) return
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
        val padding = PaddingValues(horizontal = 14.dp)
        if (railItems.isEmpty()) {
            LazyRow(contentPadding = padding, horizontalArrangement = Arrangement.spacedBy(10.dp), content = ShortsRailSkeletonContent)
        } else {
            LazyRow(state = listState, contentPadding = padding, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(railItems.size, key = PdRailItemKeyOf(PdRailItemKey, railItems), contentType = PdRailItemType(railItems)) { i ->
                    PdRailItemContent(railItems, onOpen).invoke(this, i)
                }
            }
        }
    }
}

/** Loads query [queryIdx] of the provider's rail, adding the dramas it does not hold yet. */
internal fun pdRailLoadQuery(
    scope: CoroutineScope,
    repository: MovieRepository,
    platform: String,
    loading: MutableState<Boolean>,
    railItems: SnapshotStateList<PdItem>,
    hasMore: MutableState<Boolean>,
    queryIdx: Int,
) {
    if (queryIdx >= PD_QUERIES.size) {
        hasMore.value = false
        return
    }
    loading.value = true
    scope.launch {
        try {
            repository.getPdramas(PD_QUERIES[queryIdx], platform).onSuccess { res ->
                val seen = railItems.map { it.url.orEmpty().ifBlank { it.title.orEmpty() } }.toSet()
                railItems.addAll(res.items.filter { it.url.orEmpty().ifBlank { it.title.orEmpty() } !in seen })
                hasMore.value = queryIdx < PD_QUERIES.lastIndex
            }
        } finally {
            loading.value = false
        }
    }
}

/** Opens a provider drama: the feed's entry for its url, else a new "pd:" short added to the list. */
internal fun openPd(items: MutableState<List<MovieItem>>, activeIndex: MutableState<Int>, pid: String, pd: PdItem) {
    val url = pd.url.orEmpty()
    val platform = pd.platform.orEmpty().ifBlank { pid }
    val movie = items.value.firstOrNull { url.isNotBlank() && it.url == url }
        ?: MovieItem(sid = "pd:$platform:$url", title = pd.title.orEmpty(), poster = pd.thumb.orEmpty(), platform = platform, url = url)
    open(items, activeIndex, movie)
}
