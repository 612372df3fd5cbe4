/*
 * Renders the watch-history stat tile on the profile screen: a cyan film icon, then a bold count
 * line, then a small caption. The count is read from the shared MutableState while composing, so
 * assigning a new list to that state recomposes the tile with the new size.
 */
package com.drametor.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.local.HistoryItem
import com.drametor.app.ui.components.FilmIcon
import com.drametor.app.ui.theme.brandCyan
import com.drametor.app.ui.theme.brandTextSecondary
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
internal fun ProfileHistoryStat(historyState: MutableState<List<HistoryItem>>) {
    // Content stacks from the top-left inside 14.dp of padding on every side, matching the sibling
    // stat tiles.
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FilmIcon(brandCyan, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.height(6.dp))
        // Reading historyState.value here subscribes this composable to the state; for example,
        // three entries render "3 Titles" and an empty list renders "0 Titles".
        Text(
            text = "${historyState.value.size} Titles",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFontFamily
        )
        // The caption is fixed text in smaller secondary-colored type beneath the count.
        Text(
            text = "Watch History",
            color = brandTextSecondary,
            fontSize = 11.sp,
            fontFamily = outfitFontFamily
        )
    }
}
