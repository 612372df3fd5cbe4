/*
 * Draws one genre rail inside a lazy list: index i picks a genre name and its shorts from items,
 * and ShortsRail gets them with a handler built over the shared list and active-index states.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drametor.app.data.model.MovieItem
import kotlin.Pair

class ShortsGenreItem(
    private val items: List<Pair<String, List<MovieItem>>>,
    private val itemsState: MutableState<List<MovieItem>>,
    private val activeIndexState: MutableState<Int>,
) {

    @androidx.compose.runtime.Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val (genre, list) = items[i]
        // The handler is remembered without keys, so this slot keeps it across item changes.
        ShortsRail(genre, list, remember { OpenMovieAction(itemsState, activeIndexState) })
    }
}
