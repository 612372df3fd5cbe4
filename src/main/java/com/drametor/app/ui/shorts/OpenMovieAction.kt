/*
 * Adapts open to a one-argument movie callback, pairing each movie it receives with the item-list
 * and active-index states given at construction.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem

internal class OpenMovieAction(
    private val itemsState: MutableState<List<MovieItem>>,
    private val activeIndexState: MutableState<Int>,
) : (MovieItem) -> Unit {
    override fun invoke(
        movie: MovieItem
    ) {
        open(itemsState, activeIndexState, movie)
    }
}
