/*
 * Renders one row of a lazy novel chapter list: a leading mark, a one-line chapter title, an
 * optional page count and a trailing status slot. The row reads the offline chapter list and the
 * set of in-progress download keys from Compose State, so a change to either recomposes it.
 * Tapping the row passes the chapter to the click callback through ChapterClickAction. The
 * trailing slot shows, in order of priority, a spinner, a downloaded check, or a button wired to
 * ChapterDownloadAction.
 */
package com.drametor.app.ui.novels

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.download.MangaDownloadCenter
import com.drametor.app.data.download.OfflineMangaChapter
import com.drametor.app.data.model.NovelChapter
import com.drametor.app.data.model.NovelDetailResponse
import com.drametor.app.ui.components.DownloadIcon
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.CoroutineScope

/**
 * Runs inside a LazyItemScope, so it is meant to be emitted from a lazy list item. The scope,
 * novel, source and repository are used only to build the download action.
 */
@Composable
internal fun LazyItemScope.NovelChapterItem(
    index: Int,
    items: List<NovelChapter>,
    onChapterClick: (String, String) -> Unit,
    novelId: String,
    offlineChaptersState: State<List<OfflineMangaChapter>>,
    context: Context,
    downloadingChaptersState: State<Set<String>>,
    scope: CoroutineScope,
    novel: NovelDetailResponse,
    source: String,
    repository: MovieRepository,
    mark: String,
) {
    // index must be within the bounds of items, or this throws IndexOutOfBoundsException.
    val ch = items[index]
    // Modifier order matters here. clip comes before background and clickable, so the fill and the
    // ripple keep the 8dp corners. The inner padding comes after clickable, so the whole card,
    // padding included, is the touch target.
    Box(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(Color(0xFF101722))
        .clickable(onClick = ChapterClickAction(onChapterClick, ch))
        .padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Leading mark: ✓ for a read chapter, else its number.
            Text(text = mark, modifier = Modifier.padding(end = 10.dp), color = brandAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
            // weight(1f) gives the title all the width left after the mark and the trailing row,
            // so a long title is ellipsized instead of pushing the status icons off screen.
            Column(modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A blank title drops the suffix: number 5 with title "Intro" shows "Chapter 5:
                // Intro", while a blank title shows just "Chapter 5".
                Text(text = if (ch.title.isNotBlank()) "Chapter ${ch.number}: ${ch.title}" else "Chapter ${ch.number}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFontFamily, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }

            // Offline if listed in the offline chapters or already stored by the download center
            val downloaded = remember(
                ch.id,
                offlineChaptersState.value
            ) {
                // The result is remembered per chapter id and offline list, so the download center
                // is queried again only when one of those changes, not on every recomposition.
                offlineChaptersState.value.any { it.novelId == novelId && it.chapterId == ch.id } ||
                   MangaDownloadCenter.isDownloaded(context, novelId, ch.id)
            }
            // The key joins the novel and chapter ids with an underscore, so novel "n1" and
            // chapter "42" give "n1_42". It must match the format of the keys stored in the
            // downloading set.
            val downloading = downloadingChaptersState.value.contains("${novelId}_${ch.id}")

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A page count of zero or less shows nothing.
                if (ch.pages > 0) {
                    Text(text = "${ch.pages}p", color = Color(0xFF6B7280), fontSize = 11.sp, fontFamily = outfitFontFamily)
                }
                // An active download takes priority over the downloaded check, and the download
                // button appears only when neither applies.
                if (downloading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = brandAccent, strokeWidth = 2.dp)
                } else if (downloaded) {
                    Icon(imageVector = Icons.Default.CheckCircle, contentDescription = "Downloaded for offline", modifier = Modifier.size(20.dp), tint = Color(0xFF10B981))
                } else {
                    Box(modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.08f))
                        .clickable(onClick = ChapterDownloadAction(scope, context, ch, novelId, novel, source, repository)), contentAlignment = Alignment.Center) {
                        DownloadIcon(tint = Color(0xFF94A3B8), modifier = Modifier.size(15.dp))
                    }
                }
            }
        }
    }
}
