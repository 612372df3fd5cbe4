package com.drametor.app.ui.shorts

import com.drametor.app.data.model.MovieItem

/** Lazy list item keys for the shorts rail. */
internal object ShortsRailKey : Function2<Int, MovieItem, Any> {
    /**
     * Adding the index keeps keys distinct when sids repeat: sid "a" at index 2 gives "a_2".
     */
    override fun invoke(
        index: Int,
        short: MovieItem,
    ): Any = "${short.sid}_$index"
}
