/*
 * Turns a span function that needs the novel into the scope-and-index span callback, fetching the
 * novel from the captured list.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.drametor.app.data.model.NovelItem

class NovelItemSpanAt(
    private val span: Function3<LazyGridItemSpanScope, Int, NovelItem, GridItemSpan>,
    private val items: List<NovelItem>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        // An index outside the list throws here, before span is called.
        val item = items[index]
        return span(scope, index, item)
    }
}
