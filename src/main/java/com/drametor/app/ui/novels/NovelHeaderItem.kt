/*
 * Renders the top header of a novel detail list: a fixed-size cover image on the left and, beside
 * it, a column with the title, a meta line, up to three genres and a Read button. All data comes
 * from the constructor fields, and no state is kept between compositions. The Read button hands
 * the chapter list and callback to FirstChapterClick, which on tap reports the lowest-numbered
 * chapter's id and label through onChapterClick.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.drametor.app.data.model.NovelChapter
import com.drametor.app.data.model.NovelDetailResponse
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandCard
import com.drametor.app.ui.theme.brandTextSecondary
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * The fields are read only by Content; source only decides the type label in the meta line.
 */
internal class NovelHeaderItem(
    private val novel: NovelDetailResponse,
    private val source: String,
    private val chapters: List<NovelChapter>,
    private val onChapterClick: (String, String) -> Unit,
) {

/**
 * Declared on LazyItemScope, so it can only be called from a lazy list item, though the body uses
 * none of that scope's members.
 */
@Composable
        fun LazyItemScope.Content() {
            // The cover takes a fixed 110dp, and the column's weight(1f) takes the width left
            // after it and the 14dp gap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cover image
                Box(
                    modifier = Modifier
                        .width(110.dp)
                        .height(160.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(brandCard),
                    contentAlignment = Alignment.TopStart
                ) {
                    // ImageRequest.Builder needs an Android Context, so it is read from the
                    // composition here.
                    val context = LocalContext.current
                    // Crop scales the image to fill the whole 110x160 box, and the box's clip
                    // rounds its corners; while nothing is drawn, the brandCard background shows.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(novel.cover)
                            .crossfade(true)
                            .build(),
                        contentDescription = novel.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // Title, meta line, genres, chapter button
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
            // Novel Title
            Text(
                text = novel.title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily,
                maxLines = 2,
                )
            Spacer(modifier = Modifier.height(4.dp))

            // Blank year or status turns into null and is dropped, so no empty part or stray
            // separator appears. For example, year "2019", blank status and source "royalroad"
            // give "2019 · Web Novel". The type label is never null, so the line is never empty.
            Text(
                text = listOfNotNull(
                    novel.year.ifBlank { null },
                    novel.status.ifBlank { null }?.uppercase(),
                    if (source == "mangadex" || source == "mangafire") "Manga" else "Web Novel",
                ).joinToString(" · "),
                color = brandAccent,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfitFontFamily,
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Genre tags
                if (novel.genres.isNotEmpty()) {
                    // Only the first three genres are shown; for example, [Action, Fantasy, Drama,
                    // Romance] becomes "Action, Fantasy, Drama".
                    Text(
                        text = novel.genres.take(3).joinToString(", "),
                        color = brandTextSecondary,
                        fontSize = 11.sp,
                        fontFamily = outfitFontFamily,
                        )
                }
                // This spacer is added even when the genre line is skipped.
                Spacer(modifier = Modifier.height(14.dp))


                // Read first chapter button
                if (chapters.isNotEmpty()) {
                    // The button is shown only for a non-empty list, which FirstChapterClick needs
                    // because minBy throws on an empty list.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = FirstChapterClick(chapters, onChapterClick)),
                        shape = RoundedCornerShape(10.dp),
                        color = brandAccent
                    ) {
                        // Surface passes its full-width minimum constraint to this Text, so
                        // TextAlign.Center centres the label across the button.
                        Text(
                            text = "Read",
                            modifier = Modifier.padding(vertical = 8.dp),
                            color = Color.Black,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = outfitFontFamily,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
