/*
 * Wraps onMovieClick and one MovieItem into a no-argument function that calls onMovieClick(item).
 */
package com.drametor.app.ui.home

import com.drametor.app.data.model.MovieItem

internal class HomeScreenMovieClick(
    private val onMovieClick: (MovieItem) -> Unit,
    private val item: MovieItem,
) : () -> Unit {
    override fun invoke() = onMovieClick(item)
}
