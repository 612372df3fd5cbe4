/*
 * Renders the discover response's action list as a titled category rail inside one lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class ActionRailItem(
    private val discover: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Taps on any movie in the rail go straight to onMovieClick.
        CategoryRail("Action", discover.action, "action", onMovieClick = onMovieClick)
    }
}
