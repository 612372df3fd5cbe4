/*
 * Adapts a span function that also needs the saved movie into the two-argument index-based span
 * form used by lazy grids.
 */
package com.drametor.app.ui.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.drametor.app.data.local.SavedMovie

internal class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Int, SavedMovie) -> GridItemSpan,
    private val items: List<SavedMovie>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Looks up the movie by position in items, so an index outside the list throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
