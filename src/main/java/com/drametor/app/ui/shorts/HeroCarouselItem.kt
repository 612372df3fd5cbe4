/*
 * Shows the hero carousel as a lazy-list item, followed by a small spacer. Choosing a movie in the
 * carousel goes through OpenMovieAction, which passes the chosen movie to open with the shared
 * item-list and active-index states.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drametor.app.data.model.MovieItem

// ── ShortsScreen ──────────────────────────────────────────────────────────────

internal class HeroCarouselItem(
    private val heroes: List<MovieItem>,
    private val itemsState: MutableState<List<MovieItem>>,
    private val activeIndexState: MutableState<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // With no keys, remember builds the action once and keeps the states from the first
        // composition.
        ShortsHeroCarousel(heroes, remember { OpenMovieAction(itemsState, activeIndexState) })
        Spacer(modifier = Modifier.height(6.dp))
    }
}
