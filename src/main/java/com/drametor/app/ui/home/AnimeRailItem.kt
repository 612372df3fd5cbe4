/*
 * Shows the discover response's anime list as a titled category rail within one lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

// Rail item: Anime
internal class AnimeRailItem(
    private val discover: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The title "Anime" is only for display, and "anime" is passed separately as the key
        // argument.
        CategoryRail("Anime", discover.anime, "anime", onMovieClick = onMovieClick)
    }
}
