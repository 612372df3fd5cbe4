package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drametor.app.data.model.MovieItem
import kotlin.Pair

class ShortsRailItemContent(
    private val items: List<Pair<String?, List<MovieItem>>>,
    private val itemsState: MutableState<Any?>,
    private val activeIndexState: MutableState<Any?>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @androidx.compose.runtime.Composable
    override fun LazyItemScope.invoke(i: Int) {
        val (pin, list) = items[i]
        // A null first value throws here. The handler is remembered without keys, so this slot
        // keeps it across item changes.
        ShortsRail(pin!!, list, remember { railSelect(itemsState, activeIndexState) })
    }
}
