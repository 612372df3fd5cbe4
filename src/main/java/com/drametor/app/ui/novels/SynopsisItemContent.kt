/*
 * Draws the novel description as a tappable lazy-list item, clamped to three lines while
 * collapsed. A tap anywhere in the column goes to ToggleDescriptionAction. That action is given
 * the same expanded state that this code reads to choose the line cap and the hint text.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.model.NovelDetailResponse
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * LazyColumn item: collapsible description synopsis block.
 */
class SynopsisItemContent(
    private val descExpanded: MutableState<Boolean>,
    private val novel:        NovelDetailResponse,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .clickable(onClick = ToggleDescriptionAction(descExpanded)),
        ) {
            Text("Synopsis", color = Color.White, fontSize = 14.sp,
                 fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
            Spacer(Modifier.height(4.dp))
            // Collapsed, the text shows at most 3 lines and ends in an ellipsis. Expanded, the cap
            // rises to 100 lines.
            Text(
                novel.desc,
                color      = Color(0xFFD1D5DB),
                fontSize   = 12.sp,
                lineHeight = 18.sp,
                maxLines   = if (descExpanded.value) 100 else 3,
                overflow   = TextOverflow.Ellipsis,
                fontFamily = outfitFontFamily,
            )
            // The hint appears only when the description is longer than 150 characters: 151 shows
            // it, 150 does not. The hint has no click handler of its own, because the enclosing
            // column handles the tap.
            if (novel.desc.length > 150) {
                Text(
                    if (descExpanded.value) "Show less" else "Read more…",
                    color      = brandAccent,
                    fontSize   = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = outfitFontFamily,
                    modifier   = Modifier.padding(top = 2.dp),
                )
            }
        }
        // The spacer and divider sit outside the Column, so they are siblings within the item and
        // fall outside the clickable area.
        Spacer(Modifier.height(8.dp))
        HorizontalDivider(color = Color.White.copy(0.08f))
    }
}
