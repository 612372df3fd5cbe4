/*
 * Renders the "New Arrivals" rail from railNew, passing the shared items and activeIndex states to
 * ShortsRail through a ShortsOpenAction.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem

@Composable
internal fun LazyItemScope.NewArrivalsRail(railNew: List<MovieItem>, items: MutableState<List<MovieItem>>, activeIndex: MutableState<Int>) {
            ShortsRail("New Arrivals", railNew, ShortsOpenAction(items, activeIndex))
}
