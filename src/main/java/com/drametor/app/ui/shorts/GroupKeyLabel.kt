/*
 * Maps a pair to "g-" plus its first element, ignoring the movie list.
 */
package com.drametor.app.ui.shorts

import com.drametor.app.data.model.MovieItem

internal object GroupKeyLabel : (Pair<String, List<MovieItem>>) -> Any {
    override fun invoke(it: Pair<String, List<MovieItem>>): Any = "g-" + it.first
}
