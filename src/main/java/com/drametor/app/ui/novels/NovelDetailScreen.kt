/*
 * Shows one novel's detail page: it fetches the detail whenever the novel id changes, shows a
 * spinner while loading and an error text if nothing came back, then renders a header bar with
 * back and share actions above a lazy list. The list holds a cover and read block, a synopsis only
 * when the description is non-blank, a sort header and one row per chapter. Sort order and
 * synopsis expansion live in state holders created here and passed to the child items, so a toggle
 * inside a child recomposes this screen. Download progress and offline chapters come from the
 * shared download center and go to each chapter row.
 */
package com.drametor.app.ui.novels

import android.content.Intent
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.download.MangaDownloadCenter
import com.drametor.app.data.model.NovelDetailResponse
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandDark
import com.drametor.app.ui.theme.outfitFontFamily
import com.drametor.app.ui.theme.surfaceCard
import kotlinx.coroutines.launch
import java.io.File
import java.net.URLEncoder

@Composable
fun NovelDetailScreen(
    novelId: String,
    source: String,
    onBack: () -> Unit,
    onChapterClick: (String, String) -> Unit
) {
    val context = LocalContext.current
    // Remembered so recompositions keep one repository instance instead of building a new one each
    // frame.
    val repository = remember { MovieRepository() }
    val scope = rememberCoroutineScope()
    // Both flows are collected as State objects and passed down unread, so each chapter row reads
    // the current value itself.
    val downloadingState = MangaDownloadCenter.downloading.collectAsStateWithLifecycle()
    val offlineChaptersState = MangaDownloadCenter.chaptersFlow.collectAsStateWithLifecycle()
    var detail by remember { mutableStateOf<NovelDetailResponse?>(null) }
    // Starts true so the first frame shows the spinner rather than the failure text before the
    // fetch has run.
    var isLoading by remember { mutableStateOf(true) }
    /** true = chapter 1 at top (default). false = latest chapter at top. */
    val sortAscState = remember { mutableStateOf(true) }
    // Delegates to the same holder given to the sort header, so a toggle there changes sortAsc
    // here and re-sorts the list.
    var sortAsc by sortAscState
    // "Read more" toggle for the synopsis. Defaults to the 3-line preview only.
    val descExpandedState = remember { mutableStateOf(false) }

    // Keyed on novelId only, so the fetch reruns when the id changes but not on recomposition or a
    // change of source alone.
    LaunchedEffect(novelId) {
        isLoading = true
        repository.getNovelDetail(source, novelId).onSuccess { detail = it; isLoading = false }
            .onFailure { isLoading = false }
    }

    // Returning early skips everything below, so none of the list code runs until loading ends.
    if (isLoading) {
        Box(modifier = Modifier.fillMaxSize().background(brandDark), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = brandAccent)
        }
        return
    }
    // Loading is over but detail is still null only when no fetch has succeeded, so the failure
    // text shows.
    val data = detail ?: run {
        Box(modifier = Modifier.fillMaxSize().background(brandDark), contentAlignment = Alignment.Center) {
            Text("Failed to load details.", color = Color.White, fontFamily = outfitFontFamily)
        }
        return
    }

    // `data.chapters` is the raw source order; `chapters` is the list in the
    // chosen sort order that actually renders.
    val sourceChapters = data.chapters
    // Descending is just the source list reversed: source [c1, c2, c3] renders as [c3, c2, c1].
    // The result is recomputed only when the chapter list or sortAsc changes.
    val chapters = remember(sourceChapters, sortAsc) {
        if (sortAsc) data.chapters else data.chapters.reversed()
    }

    Column(modifier = Modifier.fillMaxSize().background(brandDark)) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back", tint = Color.White) }
            // weight(1f) takes the leftover width, which pins the share button to the right edge
            // and lets long titles ellipsize.
            Text(
                data.title,
                color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
            )
            // Both query values go through URLEncoder form encoding, so a space becomes "+" and
            // "&" or "=" in an id cannot break the query. A blank detail id falls back to the
            // novelId the screen was opened with.
            IconButton(
                onClick = {
                    val encSrc = URLEncoder.encode(source, "UTF-8")
                    val encId  = URLEncoder.encode(data.id.ifBlank { novelId }, "UTF-8")
                    val link = "https://exampleapp.example/novels?source=$encSrc&id=$encId"
                    val shareText = "📖 Read \"${data.title}\" on ExampleApp!\n\n▶ Open in App: $link\n\nDownload ExampleApp: https://exampleapp.example"
                    val intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_SUBJECT, "${data.title} on ExampleApp")
                        putExtra(Intent.EXTRA_TEXT, shareText)
                        type = "text/plain"
                    }
                    context.startActivity(Intent.createChooser(intent, "Share \"${data.title}\""))
                }
            ) { Icon(Icons.Default.Share, "Share", tint = Color.White) }
        }

        // The 30dp bottom padding keeps the last chapter row from ending flush with the screen
        // edge.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 30.dp)) {
            // ── Read Button + cover block ──
            item { with(NovelHeaderItem(data, source, data.chapters, onChapterClick)) { Content() } }

            // ── Description ──
            if (data.desc.isNotBlank()) {
                // Receives the expansion holder created above, so the expanded state survives
                // recomposition of this screen.
                item { with(SynopsisItemContent(descExpandedState, data)) { invoke() } }
            }

            // ── Sort Header ──
            item { with(ChapterSortHeader(chapters, sortAscState)) { invoke() } }

            // ── Chapter List ──
            itemsIndexed(chapters, key = ChapterKey) { index, chapter ->
                // Leading mark: finished = ✓, else the chapter number.
                val chapNum = remember(chapter.title, index) { extractChapterNumber(chapter.title, sourceChapters.indexOf(chapter) + 1) }
                // Read once per chapter id and source while the row stays composed, so progress
                // saved elsewhere appears only after the row is composed again.
                val completed = remember(chapter.id, source) { ReadingProgressStore.isCompleted(context, chapter.id, source) }
                // Completed chapters show a check mark instead of a number. A whole number shows
                // without decimals, so 7.0 shows as "7", and 12.5 stays "12.5".
                val mark: String = if (completed) "✓" else chapNum.toString().removeSuffix(".0")
                // The row gets the sorted list and its index in it, so any lookup by index matches
                // the order on screen, not the source order.
                NovelChapterItem(index, chapters, onChapterClick, novelId, offlineChaptersState, context,
                    downloadingState, scope, data, source, repository, mark)
            }
        }
    }
}

/** The first number in a chapter title ("Chapter 12.5: Dawn" gives 12.5), else [fallback]. */
internal fun extractChapterNumber(title: String, fallback: Int): Float =
    Regex("""\d+(\.\d+)?""").find(title)?.value?.toFloatOrNull() ?: fallback.toFloat()
