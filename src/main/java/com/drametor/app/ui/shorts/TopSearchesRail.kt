/*
 * Renders the "Top Searches" rail from railTop, passing the shared items and activeIndex states to
 * ShortsRail through a ShortsOpenAction.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem

@Composable
internal fun LazyItemScope.TopSearchesRail(railTop: List<MovieItem>, items: MutableState<List<MovieItem>>, activeIndex: MutableState<Int>) {
            ShortsRail("Top Searches", railTop, ShortsOpenAction(items, activeIndex))
}
