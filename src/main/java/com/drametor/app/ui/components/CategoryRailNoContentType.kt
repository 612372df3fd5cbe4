package com.drametor.app.ui.components

import com.drametor.app.data.model.MovieItem
import kotlin.jvm.internal.Lambda

class CategoryRailNoContentType(private val items: List<MovieItem>) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Every in-range index gets a null content type, so no item differs by type.
     */
    override fun invoke(idx: Int): Any? {
        // The item is read so an out-of-range index still fails here.
        items[idx]
        return null
    }
}
