/*
 * Joins sid, dp and index, e.g. "a", "b", 2 gives "a_b_2".
 */
package com.drametor.app.ui.search

import com.drametor.app.data.model.MovieItem

private class ItemKey : (Int, MovieItem) -> String {
    override fun invoke(index: Int, item: MovieItem): String = "${item.sid}_${item.dp}_$index"
}
