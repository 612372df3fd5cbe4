/*
 * Shared Compose pieces for the movie screens: a bottom sheet that edits player settings stored in
 * AppDataStore, a URL rewriter for poster thumbnails, poster cards, a paging category rail, and
 * cards and a rail for resuming playback. CategoryRail copies its items prop into a local buffer,
 * adds more pages through MovieRepository.getCategory as the user scrolls sideways, and draws each
 * entry with PosterCard. PosterCard and ContinueWatchingCard both pass their image URL through
 * imgProxy before loading it. Each rail keeps its own state, and CategoryRail resets that state
 * whenever its kind changes.
 */
package com.drametor.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.HistoryItem
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandCard
import com.drametor.app.ui.theme.brandTextPrimary
import com.drametor.app.ui.theme.brandTextSecondary
import com.drametor.app.ui.theme.outfitFontFamily
import com.drametor.app.ui.theme.pressScale
import kotlinx.coroutines.launch

/**
 * Each pair is the value that setVideoFitMode stores and that videoFit is compared with, followed
 * by the button label. The list order sets the order of the buttons from left to right.
 */
val PLAYER_FIT_MODES = listOf("fit" to "Fit", "fill" to "Fill", "zoom" to "Zoom")

/**
 * Each setting is read from the store once, when the sheet first enters composition. After that,
 * every change writes both the local state, so the sheet redraws at once, and the store, so the
 * value persists. The remember calls have no keys, so values changed elsewhere while the sheet is
 * open are not picked up.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerOptionsSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The store is remembered so recompositions reuse one instance instead of building a new one
    // each time.
    val store = remember { AppDataStore(context) }
    val showProgressBarState = remember { mutableStateOf(store.showProgressBar()) }; val showProgressBar by showProgressBarState
    val videoFitState = remember { mutableStateOf(store.videoFitMode()) }; val videoFit by videoFitState
    val doubleTapSeekState = remember { mutableStateOf(store.doubleTapSeek()) }; val doubleTapSeek by doubleTapSeekState
    val autoNextState = remember { mutableStateOf(store.autoNextEpisode()) }; val autoNext by autoNextState
    val wifiOnlyState = remember { mutableStateOf(store.wifiOnlyDownloads()) }; val wifiOnly by wifiOnlyState

    // The caller removes the sheet from composition inside onDismiss. The sheet has no visibility
    // flag of its own.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF0B0F16),
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color.White.copy(alpha = 0.2f)),
            )
        },
    ) {
        // The bottom padding keeps the last toggle clear of the sheet's lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(bottom = 30.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(brandAccent.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) { GearIcon(brandAccent, Modifier.size(18.dp)) }
                Spacer(modifier = Modifier.width(10.dp))
                Column {
                    Text("Player Options", color = Color.White, fontFamily = outfitFontFamily, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("Applies to every player", color = Color.White.copy(alpha = 0.45f), fontFamily = outfitFontFamily, fontSize = 11.sp)
                }
            }
            Spacer(modifier = Modifier.height(18.dp))
            Text("SCREEN FIT", color = Color.White.copy(alpha = 0.45f), fontFamily = outfitFontFamily, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A button is active only when the stored value equals its key. A stored value
                // that is not in PLAYER_FIT_MODES leaves every button unhighlighted.
                PLAYER_FIT_MODES.forEach { (mode, label) ->
                    val active = videoFit == mode
                    Surface(
                        // Local state is set before the store write, so the new highlight shows even
                        // before the value is persisted.
                        modifier = Modifier.clickable(onClick = PlayerFitModeClick(mode, store, videoFitState)),
                        shape = RoundedCornerShape(10.dp),
                        color = if (active) brandAccent else Color(0xFF161B24),
                        border = BorderStroke(1.dp, if (active) Color.Transparent else Color.White.copy(alpha = 0.08f)),
                    ) {
                        Text(
                            label,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = if (active) Color.Black else Color.White,
                            fontFamily = outfitFontFamily,
                            fontSize = 12.sp,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(18.dp))
            Text("CONTROLS", color = Color.White.copy(alpha = 0.45f), fontFamily = outfitFontFamily, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            // onChecked receives the new value, sets the local state and then persists it, the
            // same pattern the fit buttons use.
            PlayerOptionToggle(
                title = "Show progress bar",
                subtitle = "Seek bar and timestamps",
                checked = showProgressBar,
                onChecked = PlayerShowProgressBarToggle(store, showProgressBarState),
            )
            PlayerOptionToggle(
                title = "Double-tap to skip 10s",
                subtitle = "Tap left or right side of the video",
                checked = doubleTapSeek,
                onChecked = PlayerDoubleTapSeekToggle(store, doubleTapSeekState),
            )
            // This row stores a download setting, although the sheet's header describes player
            // options.
            PlayerOptionToggle(
                title = "Wi-Fi only downloads",
                subtitle = "Off = use Wi-Fi or mobile data",
                checked = wifiOnly,
                onChecked = PlayerWifiOnlyToggle(store, wifiOnlyState),
            )
            PlayerOptionToggle(
                title = "Auto-play next episode",
                subtitle = "Roll into the next episode automatically",
                checked = autoNext,
                onChecked = PlayerAutoNextToggle(store, autoNextState),
            )
        }
    }
}

/**
 * Two paths change the value: tapping anywhere on the row calls onChecked with the opposite of
 * checked, and the Switch calls onChecked with its own new value. Both produce the same result,
 * and the caller must feed the new value back in as checked for the row to update.
 */
@Composable
private fun PlayerOptionToggle(title: String, subtitle: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF121721))
            .clickable { onChecked(!checked) }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over, which keeps the Switch at the
        // right edge even when a title wraps.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, fontFamily = outfitFontFamily, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = Color.White.copy(alpha = 0.4f), fontFamily = outfitFontFamily, fontSize = 10.sp)
        }
        Spacer(modifier = Modifier.width(10.dp))
        Switch(checked = checked, onCheckedChange = onChecked)
    }
}


/**
 * A null or blank URL returns an empty string, and callers treat that as no poster. Otherwise the
 * URL is trimmed and a protocol-relative URL gets https added in front. For the two hosts, the
 * resize parameter is joined with & when the URL already has a query and with ? when it does not.
 * For example, width 200 on a URL without a query appends
 * "?x-oss-process=image/resize,w_200/format,webp".
 */
fun imgProxy(url: String?, width: Int = 360): String {
    if (url.isNullOrBlank()) return ""
    var u = url.trim()
    // Without this, a URL starting with // would reach the image loader with no scheme.
    if (u.startsWith("//")) u = "https:$u"
    // Posters on these CDNs are resized to a WebP thumbnail of the given width,
    // unless the URL already carries processing parameters.
    return if (
        (u.contains("aoneroom.com") || u.contains("hakunaymatata.com")) &&
        !u.contains("x-oss-process")
    ) u + (if (u.contains("?")) "&" else "?") + "x-oss-process=image/resize,w_$width/format,webp" else u
}

/**
 * The card has a fixed width and height. It shows either the poster or a title fallback, and
 * overlays up to three chips: rating, source tag and rank. Under the image come a one-line title
 * and an optional metadata line.
 */
@Composable
fun PosterCard(
    item: MovieItem,
    width: Dp = 108.dp,
    height: Dp = 155.dp,
    // Zero-based position in a ranked rail; shows a "TOP n" chip and hides the source tag.
    rank: Int? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The click handler goes through pressScale instead of clickable.
    Column(modifier = modifier.width(width).pressScale { onClick() }) {
        // The default width of 360 is always used here, whatever the card's width parameter is.
        val poster = imgProxy(item.poster)
        Box(
            modifier = Modifier
                .width(width)
                .height(height)
                .clip(RoundedCornerShape(10.dp))
                .background(brandCard),
        ) {
            // A blank result covers both a null poster and a blank one, because imgProxy returns
            // an empty string for either.
            if (poster.isNotBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(poster)
                        .crossfade(true)
                        .build(),
                    contentDescription = item.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // No poster: the title on a branded gradient.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(Color(0xFF1A2230), Color(0xFF0E141D))))
                        .padding(8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // When the title is null or blank, the fallback text reads "Ugandawood".
                    Text(
                        (item.title ?: "").ifBlank { "Ugandawood" },
                        color = Color(0xFFE5E7EB),
                        fontFamily = outfitFontFamily,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Rating chip (bottom-left).
            val rating = item.rating
            // Only the exact strings "0" and "0.0" count as no rating. A value such as "0.00"
            // would still show a chip.
            if (!rating.isNullOrBlank() && rating != "0" && rating != "0.0") {
                Surface(
                    modifier = Modifier.align(Alignment.BottomStart).padding(4.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = Color.Black.copy(alpha = 0.75f),
                ) {
                    Row(modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(10.dp), tint = brandAccent)
                        Spacer(modifier = Modifier.width(2.dp))
                        Text(rating, color = brandAccent, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            val sid   = item.sid
            val prov  = item.provider
            val vjLabel = item.vj
            // The first matching branch wins, so the order matters. The more specific "ug:" prefix
            // check must come before the general "ug:" branch. The type checks for 7 and 8 run
            // only when neither "ug:" branch matched. A vj label is the last fallback. A blank or
            // null providerLabel falls back to "Ugandawood".
            val sourceTag: String? = when {
                sid.startsWith("ug:munowatch") || prov.contains("munowatch") -> "MunoWatch"
                sid.startsWith("ug:") -> item.providerLabel?.ifBlank { "Ugandawood" } ?: "Ugandawood"
                sid.startsWith("pd:") || item.type == 7 -> "Short Drama"
                sid.startsWith("mf:") || sid.startsWith("md:") || item.type == 8 -> "Manga"
                !vjLabel.isNullOrBlank() -> vjLabel
                else -> null
            }
            // Source/format tag (top-right); hidden on ranked cards.
            if (sourceTag != null && rank == null) {
                // The color is chosen by a case-insensitive substring match on the tag text. A vj
                // label containing "short" or "manga" therefore gets the same color as those
                // formats.
                val tagColor = when {
                    sourceTag.contains("MunoWatch", true) -> Color(0xFF0D9488)
                    sourceTag.contains("Short", true)    -> Color(0xFF7C3AED)
                    sourceTag.contains("Manga", true)    -> Color(0xFFD97706)
                    else -> Color(0xFF059669)
                }
                Surface(
                    modifier = Modifier.align(Alignment.TopEnd),
                    shape = RoundedCornerShape(topEnd = 0.dp, bottomStart = 6.dp, topStart = 0.dp, bottomEnd = 0.dp),
                    color = tagColor.copy(alpha = 0.9f),
                ) {
                    Text(sourceTag, modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Rank chip (top-left): gold / silver / bronze for the top three.
            if (rank != null) {
                // Ranks 0, 1 and 2 get the three medal colors, and every other rank gets the grey
                // default. The text color check uses rank < 2, so the first two chips have black
                // text and all the others have white.
                val medalColor = when (rank) {
                    0 -> Color(0xFFF59E0B)
                    1 -> Color(0xFFD1D5DB)
                    2 -> Color(0xFFB45309)
                    else -> Color(0xFF374151)
                }
                Surface(
                    modifier = Modifier.align(Alignment.TopStart),
                    shape = RoundedCornerShape(topStart = 8.dp, bottomEnd = 8.dp, topEnd = 0.dp, bottomStart = 0.dp),
                    color = medalColor,
                ) {
                    Text(
                        "TOP ${rank + 1}",
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                        color = if (rank < 2) Color.Black else Color.White,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            item.title ?: "",
            color = brandTextPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Second line = year + vj (or country when there is no vj), only populated parts.
        val year = item.year ?: ""
        val vj = item.vj ?: ""
        val country = item.country ?: ""
        // The line holds the year plus either the vj or, when the vj is blank, the country, joined
        // with a dot. For example, year "2021" with a blank vj and country "Kenya" gives "2021 ·
        // Kenya". With vj "Ali" the same item gives "2021 · Ali". With only a blank year, the
        // result is the second part alone.
        val meta = listOfNotNull(year.takeIf { it.isNotBlank() }, vj.takeIf { it.isNotBlank() } ?: country.takeIf { it.isNotBlank() })
            .joinToString(" · ")
        if (meta.isNotBlank()) {
            // The accent color marks the line whenever a vj is present, because the vj then takes
            // the second slot.
            Text(meta, color = if (vj.isNotBlank()) brandAccent else brandTextSecondary, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The rail draws from railItems, a local buffer, rather than from the items prop directly. The
 * prop seeds the buffer, and loadMore appends later pages to it. All paging state is remembered
 * with kind as the key, so a new kind starts with a fresh repository, an empty buffer and a reset
 * page counter.
 */
@Composable
fun CategoryRail(
    title: String,
    items: List<MovieItem>,
    // Category kind for "load more". null = read-only rail.
    kind: String? = null,
    ranked: Boolean = false,
    onMovieClick: (MovieItem) -> Unit,
) {
    // A new repository is created only when kind changes, not on every recomposition.
    val repo = remember(kind) { MovieRepository() }
    val scope = rememberCoroutineScope()
    val railItems = remember(kind) { mutableStateListOf<MovieItem>() }
    // loadMore always asks for page + 1. The first page fetched is therefore 1 for "ugandawood"
    // and 2 for any other kind.
    var page by remember(kind) { mutableIntStateOf(if (kind == "ugandawood") 0 else 1) }
    // A read-only rail (kind null) starts with hasMore false, and the guards in loadMore keep it
    // from ever fetching.
    var hasMore by remember(kind) { mutableStateOf(kind != null) }
    var loadingMore by remember(kind) { mutableStateOf(false) }
    // emptyStreak counts consecutive fetches that added no new sid. Any fetch that adds something
    // resets it to 0.
    var emptyStreak by remember(kind) { mutableIntStateOf(0) }

    // Sideways load-more: when the user horizontally scrolls within ~3 cards of
    // the end, the next page is fetched and appended.
    val listState = rememberLazyListState()
    // derivedStateOf reruns when layoutInfo changes but reports only changes in the Boolean, so
    // the effect watching it does not restart on every scroll frame. For example, with 12 items
    // and the last visible index at 9, 9 >= 12 - 3 is true. When nothing is laid out, lastVisible
    // falls back to 0.
    val nearEnd = remember(kind) {
        derivedStateOf {
            val info = listState.layoutInfo
            val total = info.totalItemsCount
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            kind != null && total > 0 && lastVisible >= total - 3
        }
    }

    // loadingMore is set before the coroutine starts, so a second trigger during a fetch returns
    // at the guard and no page is requested twice.
    fun loadMore() {
        if (kind == null || loadingMore || !hasMore) return
        loadingMore = true
        scope.launch {
            try {
                // Pages are requested 12 at a time. On failure the onSuccess block is skipped, so
                // page and hasMore stay unchanged and the next trigger asks for the same page
                // again. The finally block clears loadingMore even if the coroutine fails or is
                // cancelled.
                repo.getCategory(kind, page + 1, 12).onSuccess { res ->
                    val seen = railItems.map { it.sid }.toSet()
                    // Entries with a blank sid, or with a sid already in the buffer, are dropped.
                    // This includes entries that came from the seed.
                    val fresh = res.items.filter { it.sid.isNotBlank() && it.sid !in seen }
                    if (fresh.isNotEmpty()) {
                        railItems.addAll(fresh)
                        emptyStreak = 0
                    } else {
                        emptyStreak++
                    }
                    // The page counter advances even when nothing new arrived, so a page full of
                    // duplicates is not requested again.
                    page++
                    // Stop after 2 dry pages in a row even if the server still
                    // claims hasMore.
                    hasMore = res.hasMore && res.items.isNotEmpty() && emptyStreak < 2
                    if (emptyStreak >= 2) hasMore = false
                }
            } finally {
                loadingMore = false
            }
        }
    }

    // Seed: when the items prop changes, copy it into the local buffer, or
    // append only the items whose sid isn't there yet.
    LaunchedEffect(items) {
        // An empty items prop leaves the buffer alone, so the rail does not clear itself. The
        // first fill copies the prop unfiltered. Later fills add only entries whose sid is
        // non-blank and not yet in the buffer.
        if (items.isNotEmpty()) {
            if (railItems.isEmpty()) {
                railItems.addAll(items)
            } else {
                val seenAlready = railItems.map { it.sid }.toSet()
                val freshSeed = items.filter { it.sid.isNotBlank() && it.sid !in seenAlready }
                if (freshSeed.isNotEmpty()) railItems.addAll(freshSeed)
            }
        }
    }
    // The effect is keyed on the Boolean, so it restarts only when nearEnd flips. If the user
    // stays near the end after a fetch that added nothing, no new fetch starts until scrolling
    // moves nearEnd to false and back to true.
    LaunchedEffect(nearEnd.value) { if (nearEnd.value) loadMore() }

    Box(modifier = Modifier.fillMaxWidth()) {
        
        // Keep loading while the rail holds only a handful of items.
        LaunchedEffect(railItems.size, hasMore) {
            // This fills out short rails even when the user never scrolls. It reruns each time the
            // buffer size or hasMore changes, and it stops once the buffer holds more than 5
            // items. An empty buffer (size 0) never triggers it.
            if (kind != null && railItems.size in 1..5 && hasMore && !loadingMore) loadMore()
        }
        
        // Checking the prop as well shows the header on the first frame, before the seed effect
        // has copied items into the buffer.
        if (railItems.isNotEmpty() || items.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
                LazyRow(
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The index is part of each key, so duplicate sids from the unfiltered seed do
                    // not clash, since LazyRow keys must be unique. The buffer only ever grows at
                    // the end, so keys for existing entries stay the same.
                    items(railItems.size, key = CategoryRailItemsKey(CategoryRailKey, railItems), contentType = CategoryRailNoContentType(railItems)) { index ->
                        CategoryRailItemContent(railItems, ranked, onMovieClick)(this, index)
                    }
                    // The placeholder uses the same size as PosterCard's defaults, so the row
                    // keeps its height while a page loads.
                    if (loadingMore) item {
                        Box(modifier = Modifier.width(108.dp).height(155.dp).clip(RoundedCornerShape(10.dp)).background(brandCard), contentAlignment = Alignment.Center) {
                            Text("Loading…", color = brandTextSecondary, fontSize = 10.sp)
                        }
                    }
                }
            }
        }
    }
}

// Landscape thumbnail card for the "Continue Watching" rail: play overlay,
// season/episode chip and a progress track along the bottom edge.
@Composable
fun ContinueWatchingCard(item: HistoryItem, onClick: () -> Unit) {
    Column(modifier = Modifier.width(140.dp).pressScale { onClick() }) {
        Box(
            modifier = Modifier
                .width(140.dp)
                .height(82.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(brandCard),
        ) {
            // Unlike PosterCard, this card has no fallback when there is no poster: the request is
            // built even when imgProxy returns an empty string.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(imgProxy(item.poster)).crossfade(true).build(),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // darken gradient so the overlays stay legible
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, Color(0x99000000)),
                        ),
                    ),
            )
            // Centered play overlay
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(brandAccent.copy(alpha = 0.9f))
                    .align(Alignment.Center),
                contentAlignment = Alignment.Center,
            ) { PlayIcon(Color.Black, modifier = Modifier.size(16.dp)) }
            // Resume-position chip (top-left): "S2:E4" for series, else hidden.
            if (item.se != null && item.ep != null) {
                // The chip needs both the season and the episode. If either is null, it is hidden.
                Surface(
                    modifier = Modifier.align(Alignment.TopStart).padding(4.dp),
                    shape = RoundedCornerShape(4.dp),
                    color = Color.Black.copy(alpha = 0.75f),
                ) {
                    Text("S${item.se}:E${item.ep}", modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp), color = Color.White, fontFamily = outfitFontFamily, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Slim progress track pinned to the bottom edge.
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.2f)),
            ) {
                // progressPct is used as a fraction of the track's width, so 0.25 fills a quarter
                // of the track.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(item.progressPct)
                        .background(brandAccent),
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // A null title shows as empty text, and long titles are cut to one line with an ellipsis.
        Text(item.title ?: "", color = brandTextPrimary, fontFamily = outfitFontFamily, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The rail draws nothing when the list is empty. It does no paging and no deduplication, and it
 * supplies no item keys, so items are tracked by position.
 */
@Composable
fun ContinueWatchingRail(items: List<HistoryItem>, onItemClick: (HistoryItem) -> Unit) {
    Box(modifier = Modifier.fillMaxWidth()) {
        if (items.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Continue Watching", color = Color.White, fontFamily = outfitFontFamily, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each card's click passes its own HistoryItem to onItemClick.
                    items(items.size, contentType = ContinueWatchingContentType(ContinueWatchingNoContentType, items)) { index ->
                        ContinueWatchingItemContentRail(items, onItemClick)(this, index)
                    }
                }
            }
        }
    }
}
