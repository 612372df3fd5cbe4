/*
 * Fills a lazy grid with one poster per category movie and, while more are loading, adds a spinner
 * row after them.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.PosterCard

internal class HomeGridContent(
    private val categoryItems: List<MovieItem>,
    private val onMovieClick: (MovieItem) -> Unit,
    private val categoryLoading: MutableState<Boolean>
) : Function1<LazyGridScope, Unit> {
  public override fun invoke(gridScope: LazyGridScope) {
    // Joining sid with the index keeps keys unique even when the same sid repeats, as in "42_0"
    // and "42_5".
    gridScope.itemsIndexed(categoryItems, key = { index, item -> "${item.sid}_$index" }) { _, item ->
      PosterCard(item = item, width = 112.dp, height = 160.dp, onClick = MovieClickAction(onMovieClick, item))
    }
    // With no items yet, this adds no spinner row.
    if (categoryLoading.value && categoryItems.isNotEmpty()) {
      // Loading indicator spans the full three-column row
      gridScope.item(span = { GridItemSpan(3) }, content = categoryLoadingItem)
    }
  }
}
