/*
 * Renders the Midnight 18+ rail from response.adult as the content of a lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class HomeScreenAdultRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    /**
     * The third argument is "midnight", which differs from both the title and the field name
     * adult.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Midnight 18+
        CategoryRail("Midnight 18+", response.adult, "midnight", onMovieClick = onMovieClick)
    }
}
