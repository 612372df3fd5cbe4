/*
 * Renders the Romance rail from response.romance as the content of a lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class HomeScreenRomanceRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    /**
     * The title, list field and third argument are fixed here, so only response and onMovieClick
     * vary between instances.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Romance
        CategoryRail("Romance", response.romance, "romance", onMovieClick = onMovieClick)
    }
}
