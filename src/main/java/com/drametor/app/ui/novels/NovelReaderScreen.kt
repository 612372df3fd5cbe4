package com.drametor.app.ui.novels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.download.MangaDownloadCenter
import com.drametor.app.data.model.ChapterPage
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandDark
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads one chapter's pages top to bottom: the offline copy when the chapter was downloaded, else
 * the pages from the server. Showing the last page marks the chapter read.
 */
@Composable
fun NovelReaderScreen(
    chapterId: String,
    title: String,
    source: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    var pages by remember { mutableStateOf<List<ChapterPage>?>(null) }
    var loading by remember { mutableStateOf(true) }

    LaunchedEffect(chapterId) {
        loading = true
        pages = withContext(Dispatchers.IO) { MangaDownloadCenter.getOfflinePagesByChapterId(context, chapterId) }
            ?: MovieRepository().getChapterPages(chapterId, source).getOrNull()?.pages
        loading = false
    }

    val lastPageShown by remember {
        derivedStateOf {
            val count = pages?.size ?: 0
            count > 0 && (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >= count - 1
        }
    }
    LaunchedEffect(lastPageShown) {
        if (lastPageShown) ReadingProgressStore.markCompleted(context, chapterId, source)
    }

    Column(modifier = Modifier.fillMaxSize().background(brandDark)) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }
            Text(
                title,
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
            )
        }
        val shown = pages
        if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = brandAccent)
            }
        } else if (shown.isNullOrEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Failed to load chapter.", color = Color.White, fontFamily = outfitFontFamily)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                items(shown.size) { i -> ReaderPage(shown[i], i) }
            }
        }
    }
}

/** One full-width page; the fallback address is tried once the primary one fails. */
@Composable
private fun ReaderPage(page: ChapterPage, index: Int) {
    val context = LocalContext.current
    var useFallback by remember(page) { mutableStateOf(false) }
    val url = if (useFallback) page.fallback else page.primary
    val request = remember(url) {
        // The same anti-hotlink headers MangaDownloadCenter sends for these CDNs.
        ImageRequest.Builder(context).data(url).apply {
            if (url.contains("mfcdn") || url.contains("mangafire")) {
                addHeader("Referer", "https://mangafire.to/")
                addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
            } else if (url.contains("mangadex")) {
                addHeader("Referer", "https://mangadex.org/")
            }
        }.build()
    }
    AsyncImage(
        model = request,
        contentDescription = "Page ${index + 1}",
        // A fixed page shape, so a page keeps its place while its image loads.
        modifier = Modifier.fillMaxWidth().aspectRatio(0.7f),
        contentScale = ContentScale.Fit,
        onError = { if (!useFallback && page.fallback.isNotBlank()) useFallback = true }
    )
}
