/*
 * Shows the discover response's chinese list as a rail titled C-Drama inside one lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

// Rail item: C-Drama
internal class CDramaRailItem(
    private val discover: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Movie taps go unchanged to onMovieClick, and this class keeps no state of its own.
        CategoryRail("C-Drama", discover.chinese, "cdrama", onMovieClick = onMovieClick)
    }
}
