/*
 * Renders one shorts rail entry by looking up the item at the given index and showing a
 * ShortsRailCard whose click passes that same item to onOpen.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.model.MovieItem

/** Item content for the shorts rail. */
internal class ShortsRailItemContent internal constructor(
    private val items: List<MovieItem>,
    private val onOpen: (MovieItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        ShortsRailCard(short = item, onClick = { onOpen(item) })
    }
}
