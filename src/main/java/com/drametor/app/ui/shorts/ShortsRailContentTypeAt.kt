/*
 * Gives every rail index a null content type after indexing items, so an out-of-range index
 * throws.
 */
package com.drametor.app.ui.shorts

import com.drametor.app.data.model.MovieItem

internal class ShortsRailContentTypeAt internal constructor(
    private val items: List<MovieItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
