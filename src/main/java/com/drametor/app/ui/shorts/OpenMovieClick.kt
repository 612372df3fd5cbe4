/*
 * A no-argument click handler bound to one movie; it calls open with that movie and the shared
 * states.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem

internal class OpenMovieClick(
    private val item: MovieItem,
    private val itemsState: MutableState<List<MovieItem>>,
    private val activeIndexState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        open(itemsState, activeIndexState, item)
    }
}
