/*
 * Renders the platform at index i as a PdRail labelled through pdLabel, whose select action shares
 * the items and active-index states.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drametor.app.data.model.MovieItem

class ShortsOrderedItem(
    private val items: List<String>,
    private val pdLabel: (String) -> String,
    private val itemsState: MutableState<List<MovieItem>>,
    private val activeIndexState: MutableState<Int>,
) {

    @androidx.compose.runtime.Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val platform = items[i]
        val label = pdLabel(platform)
        // Remembered per platform, so recompositions reuse the action until this slot's platform
        // changes.
        val onSelect = remember(platform) {
            OpenPdAction(platform, itemsState, activeIndexState)
        }
        PdRail(platform, label, onSelect)
    }
}
