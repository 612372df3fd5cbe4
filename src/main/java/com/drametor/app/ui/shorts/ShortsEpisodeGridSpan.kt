/*
 * Turns a per-item grid span lambda into an index-based one, passing the span scope receiver
 * through.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun <T> itemSpan(
    span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    items: List<T>,
): LazyGridItemSpanScope.(Int) -> GridItemSpan = { index -> span(this, items[index]) }
