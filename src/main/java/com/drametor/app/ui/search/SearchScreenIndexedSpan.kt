/*
 * Turns a per-item span function into the (scope, index) form that a lazy grid span takes, by
 * looking up items[i] and passing the scope through unchanged.
 */
package com.drametor.app.ui.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.drametor.app.data.model.MovieItem

private class IndexedSpan(
    private val span: (LazyGridItemSpanScope, Int, MovieItem) -> GridItemSpan,
    private val items: List<MovieItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must be inside items, or the list access throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, i, items[i])
}
