package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

/**
 * Renders the Thriller rail from response.thriller. It is used as the content of a lazy list
 * item through its LazyItemScope invoke.
 */
internal class HomeScreenThrillerRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Thriller
        CategoryRail("Thriller", response.thriller, "thriller", onMovieClick = onMovieClick)
    }
}
