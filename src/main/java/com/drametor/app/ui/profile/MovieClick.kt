/*
 * Turns a saved movie into a no-argument click handler that passes onMovieClick a MovieItem built
 * from that movie.
 */
package com.drametor.app.ui.profile

import com.drametor.app.data.local.SavedMovie
import com.drametor.app.data.model.MovieItem

internal class MovieClick(
    private val onMovieClick: (MovieItem) -> Unit,
    private val movie: SavedMovie,
) : () -> Unit {
    /**
     * Only sid, dp, title and poster are copied, so year keeps MovieItem's default here.
     */
    override fun invoke() =
        onMovieClick(
            MovieItem(
                sid = movie.sid,
                dp = movie.dp,
                title = movie.title,
                poster = movie.poster,
            ),
        )
}
