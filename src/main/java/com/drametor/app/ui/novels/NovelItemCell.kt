/*
 * Renders one novel as a grid cell: a rounded cover image with a status badge in the top-start
 * corner, a source badge in the bottom-end corner, then a title line and an optional genre line. A
 * NovelItemCell holds the full list and the click callback, and the grid invokes it with an index
 * for each cell it draws. All badge and text choices are derived from the fields of the selected
 * NovelItem, and a tap anywhere on the cell goes through NovelClickAction with that same item.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.drametor.app.data.model.NovelItem
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandCard
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * Holds the items and the callback shared by every cell, so each call only needs an index; the
 * list is read at draw time and never changed here.
 */
class NovelItemCell(
    private val items: List<NovelItem>,
    private val onNovelClick: (NovelItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie in 0 until items.size, otherwise the list lookup throws.
        val novel = items[index]

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = NovelClickAction(onNovelClick, novel)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.7f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(brandCard),
            ) {
                val ctx = LocalContext.current
                AsyncImage(
                    model = ImageRequest.Builder(ctx)
                        .data(novel.cover)
                        .crossfade(true)
                        .build(),
                    contentDescription = novel.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

                // A blank status shows no status badge at all.
                if (novel.status.isNotBlank()) {
                    val badgeBg = when {
                        // Matching ignores case, so "Completed" and "FINISHED" take the first
                        // color, and any other non-blank status takes the second.
                        novel.status.equals("completed", ignoreCase = true) ||
                            novel.status.equals("finished", ignoreCase = true) -> Color(0xCC059669)
                        else -> Color(0xCC2563EB)
                    }
                    Surface(
                        modifier = Modifier.align(Alignment.TopStart),
                        shape = RoundedCornerShape(bottomEnd = 6.dp),
                        color = badgeBg,
                    ) {
                        // The status is shown in upper case, so "ongoing" appears as "ONGOING".
                        val badgeText = novel.status.uppercase()
                        Text(
                            text = badgeText,
                            color = Color.White,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = outfitFontFamily,
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                            maxLines = 1,
                        )
                    }
                }

                // Source badge — bottom-end corner
                val isMf = novel.source.equals("mangafire", ignoreCase = true)
                // Only a source equal to "mangafire", in any case, gets the accent background and
                // the "MF" label; every other value, including an empty one, gets the dark
                // background and "MB".
                val srcBg = if (isMf) brandAccent.copy(alpha = 0.9f) else Color.Black.copy(alpha = 0.75f)
                Surface(
                    modifier = Modifier.align(Alignment.BottomEnd),
                    shape = RoundedCornerShape(topStart = 6.dp),
                    color = srcBg,
                ) {
                    Text(
                        text = if (isMf) "MF" else "MB",
                        color = Color.White,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = outfitFontFamily,
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Long titles are cut to one line with an ellipsis, so every cell keeps the same text
            // height.
            Text(
                text = novel.title,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfitFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            if (novel.genres.isNotEmpty()) {
                // At most two genres are joined, so ["Action", "Drama", "Romance"] shows as
                // "Action · Drama", and a single genre shows alone without a separator.
                val genreText = novel.genres.take(2).joinToString(" · ")
                Text(
                    text = genreText,
                    color = Color(0xFF9CA3AF),
                    fontSize = 9.sp,
                    fontFamily = outfitFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
