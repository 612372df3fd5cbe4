/*
 * Renders the "Most Episodes" rail from railEps, passing the shared items and activeIndex states
 * to ShortsRail through a ShortsOpenAction.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem

@Composable
internal fun LazyItemScope.MostEpisodesRail(railEps: List<MovieItem>, items: MutableState<List<MovieItem>>, activeIndex: MutableState<Int>) {
            ShortsRail("Most Episodes", railEps, ShortsOpenAction(items, activeIndex))
}
