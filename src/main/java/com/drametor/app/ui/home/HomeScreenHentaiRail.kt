/*
 * Renders the Hentai 18+ rail from response.hentai as the content of a lazy list item.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.CategoryRail

internal class HomeScreenHentaiRail(
    private val response: DiscoverResponse,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The third argument "hentai" matches the field name, as it does for the romance, scifi
        // and hollywood rails.
        CategoryRail("Hentai 18+", response.hentai, "hentai", onMovieClick = onMovieClick)
    }
}
