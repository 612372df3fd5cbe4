package com.drametor.app.ui.home

import com.drametor.app.data.model.MovieItem

/**
 * Zero-argument callback that passes its stored movie item to the click handler.
 */
internal class MovieClickAction(private val onMovieClick: (MovieItem) -> Unit, private val item: MovieItem) : () -> Unit {
    override fun invoke() {
        onMovieClick(item)
    }
}
