/*
 * Builds rail item keys by joining the movie's sid, dp and list index with underscores.
 */
package com.drametor.app.ui.components

import com.drametor.app.data.model.MovieItem
import kotlin.jvm.internal.Lambda

internal object CategoryRailKey : Lambda<Any>(2), (Int, MovieItem) -> Any {
    /**
     * The index keeps repeated movies distinct, so sid a, dp 2 at index 3 gives a_2_3.
     */
    override fun invoke(index: Int, item: MovieItem) = "${item.sid}_${item.dp}_$index"
}
