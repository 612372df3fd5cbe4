/*
 * Renders the watchlist stat tile: an accent bookmark icon drawn with filled = true, a bold count
 * of saved movies and a small caption. The count comes from reading watchlistState.value during
 * composition, so assigning a new list to the state redraws the tile with the new number.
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
import com.drametor.app.data.local.SavedMovie
import com.drametor.app.ui.components.BookmarkIcon
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandTextSecondary
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
internal fun ProfileWatchlistStat(watchlistState: MutableState<List<SavedMovie>>) {
    // The single padding(14.dp) applies to all four sides, giving the same inset as the sibling
    // tiles' 14.dp horizontal and vertical padding.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BookmarkIcon(brandAccent, filled = true, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.height(6.dp))
        // The list size becomes the label; for example, five SavedMovie entries render "5 Saved"
        // and an empty list renders "0 Saved".
        Text(
            text = "${watchlistState.value.size} Saved",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFontFamily
        )
        // The caption is fixed text in smaller secondary-colored type beneath the count.
        Text(
            text = "My Watchlist",
            color = brandTextSecondary,
            fontSize = 11.sp,
            fontFamily = outfitFontFamily
        )
    }
}
