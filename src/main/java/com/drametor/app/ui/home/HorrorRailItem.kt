/*
 * Shows the discover response's horror list as a rail titled Horror in one lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class HorrorRailItem(
    private val discover: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Any movie tapped in the rail is handed as-is to onMovieClick.
        CategoryRail("Horror", discover.horror, "horror", onMovieClick = onMovieClick)
    }
}
