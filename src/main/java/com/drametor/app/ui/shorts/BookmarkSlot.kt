/*
 * Draws the bookmark icon for a short from a shared watchlist flag, so the icon redraws whenever
 * that flag is written.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drametor.app.ui.components.BookmarkIcon
import com.drametor.app.ui.theme.brandAccent

internal class BookmarkSlot(
    private val inWatchlist: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The one flag sets both properties: true gives a filled icon in the brand accent, and
        // false passes filled = false with a white tint.
        BookmarkIcon(
            tint = if (inWatchlist.value) brandAccent else Color.White,
            filled = inWatchlist.value,
            modifier = Modifier.size(18.dp)
        )
    }
}
