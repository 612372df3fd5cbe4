/*
 * Adds one PosterCard per watchlist entry to a lazy grid. Each SavedMovie is converted to a
 * MovieItem for display, and each click is wrapped in a MovieClick so the callback receives that
 * movie.
 */
package com.drametor.app.ui.profile

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drametor.app.data.local.SavedMovie
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.PosterCard

internal class WatchlistGridContent(
    private val watchlist: MutableState<List<SavedMovie>>,
    private val onMovieClick: (MovieItem) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // The list is read once per call, and the key and item lambdas index this captured list,
        // so they stay consistent with count. An empty list adds no items.
        val list = watchlist.value
        scope.items(
            count = list.size,
            key = { index: Int -> SavedMovieKey(index, list[index]) },
            span = null,
            contentType = { index: Int ->
                list[index]
                null
            },
        ) { index: Int ->
            val movie = list[index]
            // Unlike MovieClick, this display item also carries year.
            val movieItem =
                MovieItem(
                    sid = movie.sid,
                    dp = movie.dp,
                    title = movie.title,
                    poster = movie.poster,
                    year = movie.year,
                )
            // remember, keyed on onMovieClick and movie, reuses one MovieClick across
            // recompositions until either input changes, so PosterCard gets a stable onClick.
            PosterCard(
                item = movieItem,
                onClick = remember(onMovieClick, movie) { MovieClick(onMovieClick, movie) },
            )
        }
    }
}
