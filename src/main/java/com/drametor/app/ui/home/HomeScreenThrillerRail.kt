package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

/**
 * Renders the Thriller rail from response.thriller. It is usable as the content of a lazy list
 * item because it implements the item-scope composable type.
 */
internal class HomeScreenThrillerRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Thriller
        CategoryRail("Thriller", response.thriller, "thriller", onMovieClick = onMovieClick)
    }
}
