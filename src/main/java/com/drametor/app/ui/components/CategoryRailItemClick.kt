/*
 * Click handler bound to one rail movie; invoking it passes that captured item to the shared
 * movie-click callback.
 */
package com.drametor.app.ui.components

import com.drametor.app.data.model.MovieItem
import kotlin.jvm.internal.Lambda

internal class CategoryRailItemClick(
    private val onMovieClick: (MovieItem) -> Unit,
    private val item: MovieItem,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        onMovieClick(item)
    }
}
