/*
 * Renders the Sci-Fi rail from response.scifi as the content of a lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class HomeScreenSciFiRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    /**
     * As an extension on LazyItemScope, this invoke can only run inside a lazy list item's
     * content.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Sci-Fi
        CategoryRail("Sci-Fi", response.scifi, "scifi", onMovieClick = onMovieClick)
    }
}
