/*
 * Renders the Hot Right Now rail from response.hot as the content of a lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class HomeScreenHotRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    /**
     * The third argument is "trending", not "hot", and the Recommended rail passes the same value.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Hot Right Now
        CategoryRail("Hot Right Now", response.hot, "trending", onMovieClick = onMovieClick)
    }
}
