package com.drametor.app.ui.profile

import androidx.compose.runtime.MutableState

/** Switches the active sub-tab to "watchlist". */
internal class WatchlistTabSelect(private val activeSubTab: MutableState<String>) : () -> Unit {
    /**
     * Composables reading activeSubTab recompose and show the watchlist tab.
     */
    override fun invoke() {
        activeSubTab.value = "watchlist"
    }
}
