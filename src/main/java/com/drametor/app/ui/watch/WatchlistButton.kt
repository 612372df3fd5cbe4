/*
 * Draws the inner content of the watchlist button: a bookmark icon beside a label, both styled
 * from one inWatchlist flag. Reading the state inside the composable means any change to the flag
 * recomposes this row. The icon then becomes filled, the label changes from "Save" to "Saved" and
 * both colours turn black. There is no click handling here, because the surrounding surface in
 * WatchlistItem supplies it.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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

import com.drametor.app.ui.components.BookmarkIcon
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * Watchlist toggle button content
 */
internal class WatchlistButton(
    private val inWatchlist: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The black tint in the saved state sits on the brand-accent background that
            // WatchlistItem paints then, while the unsaved light grey sits on its dark surface.
            BookmarkIcon(
                tint = if (inWatchlist.value) Color.Black else Color(0xFFE5E5E5),
                filled = inWatchlist.value,
                modifier = Modifier.size(14.dp)
            )
            Text(
                text = if (inWatchlist.value) "Saved" else "Save",
                color = if (inWatchlist.value) Color.Black else Color(0xFFE5E5E5),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = outfitFontFamily
            )
        }
    }
}
