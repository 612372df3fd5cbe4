/*
 * Shows the discover response's korean list as a rail titled K-Drama in one lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

// Rail item: K-Drama
internal class KDramaRailItem(
    private val discover: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The data comes from the korean field but the key is "kdrama", and the two are set
        // independently.
        CategoryRail("K-Drama", discover.korean, "kdrama", onMovieClick = onMovieClick)
    }
}
