/*
 * Turns a key function of index and item into an index-only key lookup over items.
 */
package com.drametor.app.ui.shorts

import com.drametor.app.data.model.MovieItem

internal class ShortsRailKeyAt internal constructor(
    private val key: Function2<Int, MovieItem, Any>,
    private val items: List<MovieItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
