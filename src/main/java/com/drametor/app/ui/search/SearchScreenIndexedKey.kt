/*
 * Turns an (index, item) key function into an index-only one by reading items[i].
 */
package com.drametor.app.ui.search

import com.drametor.app.data.model.MovieItem

private class IndexedKey(
    private val key: (Int, MovieItem) -> Any,
    private val items: List<MovieItem>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
