/*
 * Renders one rail cell by taking the movie at the lazy-list index and drawing a PosterCard with a
 * click handler built for that movie.
 */
package com.drametor.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.model.MovieItem

class CategoryRailItemContent(
    private val items: List<MovieItem>,
    private val ranked: Boolean,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
    val movie = items[index]
    // When ranked, the raw list index is the rank, so the first poster gets 0; otherwise rank is
    // null.
    PosterCard(
        item = movie,
        rank = if (ranked) index else null,
        onClick = CategoryRailItemClick(onMovieClick, movie),
    )
    }
}
