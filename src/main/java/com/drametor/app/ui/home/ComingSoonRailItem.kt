/*
 * Shows the discover response's comingSoon list as a rail titled Coming Soon in one lazy list
 * item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class ComingSoonRailItem(
    private val discover: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // This class only forwards the data and the click callback, and it holds no state between
        // recompositions.
        CategoryRail("Coming Soon", discover.comingSoon, "comingsoon", onMovieClick = onMovieClick)
    }
}
