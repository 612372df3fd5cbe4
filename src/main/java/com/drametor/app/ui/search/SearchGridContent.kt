/*
 * Supplies a grid-content function that emits one poster cell per search result and, while the
 * loading flag is set, a full-width spinner row after them. Both states are read each time the
 * function is invoked, so the cells reflect whatever list and flag hold at that moment. Clicking a
 * poster hands that movie to the click callback.
 */
package com.drametor.app.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.PosterCard
import com.drametor.app.ui.theme.BrandAccent

// One poster per result, plus a full-width footer while more results are loading.
internal class SearchGridContent(
    private val results: MutableState<List<MovieItem>>,
    private val onMovieClick: (MovieItem) -> Unit,
    private val loadingMore: MutableState<Boolean>,
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        val movies = results.value
        // The index prefix keeps keys distinct even when equal movies repeat, since lazy grids
        // require unique keys; for example, index 3 with hash 42 gives "3_42".
        gridScope.itemsIndexed(movies, key = { index, movie -> "${index}_${movie.hashCode()}" }) { _, movie ->
            PosterCard(movie, 112.dp, 160.dp, onClick = OpenAction(movie, onMovieClick))
        }
        if (loadingMore.value) {
            // Spanning maxLineSpan gives the spinner a whole row, whatever the column count.
            gridScope.item(span = { GridItemSpan(maxLineSpan) }) { SearchLoadMoreSpinner() }
        }
    }
}

@Composable
private fun SearchLoadMoreSpinner() {
    // Full width plus centered alignment places the spinner mid-row.
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = BrandAccent)
    }
}
