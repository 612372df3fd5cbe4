/*
 * Renders the Hollywood rail from response.hollywood as the content of a lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class HomeScreenHollywoodRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    /**
     * Movie clicks go straight to onMovieClick with no handling added here.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Hollywood
        CategoryRail("Hollywood", response.hollywood, "hollywood", onMovieClick = onMovieClick)
    }
}
