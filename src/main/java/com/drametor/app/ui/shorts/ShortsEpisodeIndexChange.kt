/*
 * Builds a callback that stores a new active episode both as the current value and in the map
 * keyed by the item's sid.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem

fun onActiveEpisodeChange(
    pageItem: MovieItem,
    activeEp: MutableIntState,
    activeEpBySid: MutableState<Map<String, Int>>,
): (Int) -> Unit = { ep ->
    activeEp.intValue = ep
    activeEpBySid.value = activeEpBySid.value + (pageItem.sid to ep)
}
