/*
 * Puts the hero carousel, built from the given movie pool, into one lazy list item followed by a
 * 10 dp gap.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drametor.app.data.model.MovieItem

internal class HeroCarouselItem(
    private val heroPool: List<MovieItem>,
    private val onMovieClick: (MovieItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        HeroCarousel(heroPool = heroPool, onMovieClick = onMovieClick)
        // Because the gap sits in the same item, it scrolls together with the carousel.
        Spacer(Modifier.height(10.dp))
    }
}
