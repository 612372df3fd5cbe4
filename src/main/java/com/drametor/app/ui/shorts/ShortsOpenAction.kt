/*
 * Lets a MovieItem click be passed around as a plain function that forwards the item, with the
 * shared items and activeIndex state, to open.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState

import com.drametor.app.data.model.MovieItem

internal class ShortsOpenAction(
    private val items: MutableState<List<MovieItem>>,
    private val activeIndex: MutableState<Int>
) : (MovieItem) -> Unit {
    override fun invoke(it: MovieItem) = open(items, activeIndex, it)
}
