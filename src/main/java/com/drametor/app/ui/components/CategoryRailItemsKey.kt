/*
 * Adapts a key function over index and movie to the lazy list's index-only key lambda by reading
 * items[idx].
 */
package com.drametor.app.ui.components

import com.drametor.app.data.model.MovieItem
import kotlin.jvm.internal.Lambda

internal class CategoryRailItemsKey(
    private val key: (Int, MovieItem) -> Any,
    private val items: List<MovieItem>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(idx: Int) = key(idx, items[idx])
}
