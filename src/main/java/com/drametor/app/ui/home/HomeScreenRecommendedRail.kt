/*
 * Renders the Recommended For You rail from response.recommended as the content of a lazy list
 * item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class HomeScreenRecommendedRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    /**
     * Shares the third argument "trending" with the Hot Right Now rail.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Recommended For You
        CategoryRail("Recommended For You", response.recommended, "trending", onMovieClick = onMovieClick)
    }
}
