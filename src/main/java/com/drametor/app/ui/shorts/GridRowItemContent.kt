/*
 * Renders one row of a lazy shorts grid. The row at index i of the pre-chunked lists becomes a Row
 * of equal-weight cards, and each card's click is an OpenMovieClick sharing the same items and
 * active-index states.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drametor.app.data.model.MovieItem

class GridRowItemContent(
    private val items: List<List<MovieItem>>,
    private val itemsState: MutableState<List<MovieItem>>,
    private val activeIndexState: MutableState<Int>,
) {

    @androidx.compose.runtime.Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // Indexing fails if i is outside items, so callers must pass indices below items.size.
        val rowItems = items[i]

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rowItems.forEach { movie ->
                ShortsGridCard(
                    movie = movie,
                    onClick = OpenMovieClick(movie, itemsState, activeIndexState),
                    modifier = Modifier.weight(1f),
                )
            }

            // Fill a short row up to three slots so the cards keep equal widths
            repeat(3 - rowItems.size) {
                // With two cards, one weighted spacer is added and each card gets a third of the
                // width; rows of three or more add none, since repeat with a negative count runs
                // zero times.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
