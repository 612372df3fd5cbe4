package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Carousel callback: forwards the picked movie, with the shared list and active-index state, to
 * open.
 */
internal class OpenMovieAction(
    private val itemsState: MutableState<List<MovieItem>>,
    private val activeIndexState: MutableState<Int>,
) : Lambda<Unit>(1), Function1<MovieItem, Unit> {
    override fun invoke(
        movie: MovieItem
    ) {
        open(itemsState, activeIndexState, movie)
    }
}
