/*
 * Makes each grid item key from the movie's sid and its position, for example sid 42 at index 3
 * gives "42_3". The index keeps keys unique when sids repeat.
 */
package com.drametor.app.ui.profile

import com.drametor.app.data.local.SavedMovie

internal object SavedMovieKey : (Int, SavedMovie) -> Any {
        override fun invoke(
            index: Int,
            item: SavedMovie,
        ): Any = "${item.sid}_$index"
    }
