/*
 * Renders a lazy-list header row with the chapter count and a tappable label that flips an
 * ascending/descending flag. The flag is a MutableState owned by the caller, so each tap
 * recomposes every reader of it. This class only flips the boolean and does not reorder the
 * chapters itself.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.model.NovelChapter
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

/** Sort toggle row */
class ChapterSortHeader(
    private val chapters: List<NovelChapter>,
    private val sortAsc:  androidx.compose.runtime.MutableState<Boolean>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier              = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // The count is the size of the list passed at construction, so an empty list shows
            // "Chapters (0)".
            Text("Chapters (${chapters.size})", color = Color.White, fontSize = 15.sp,
                 fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
            // Reading sortAsc.value here makes this Text recompose after each tap, so it swaps
            // between the two wordings.
            Text(
                if (sortAsc.value) "Order: 1 → N" else "Order: N → 1",
                color      = brandAccent,
                fontSize   = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily,
                modifier   = Modifier
                    .clickable { sortAsc.value = !sortAsc.value }
                    .padding(4.dp),
            )
        }
    }
}
