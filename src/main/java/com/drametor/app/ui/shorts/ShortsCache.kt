/*
 * Holds one shared, mutable list of movie items, empty until assigned.
 */
package com.drametor.app.ui.shorts

import com.drametor.app.data.model.MovieItem

object ShortsCache {
    var cachedItems: List<MovieItem> = emptyList()
}
