package com.drametor.app.ui.search

import com.drametor.app.data.model.MovieItem

private class ItemKey : (Int, MovieItem) -> String {
    /**
     * The index suffix keeps keys unique when sid and dp repeat.
     */
    override fun invoke(i: Int, it: MovieItem): String = "${it.sid}_${it.dp}_$i"
}
