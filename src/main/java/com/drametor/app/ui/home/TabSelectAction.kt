package com.drametor.app.ui.home

import androidx.compose.runtime.MutableState

/**
 * Zero-argument callback that sets its stored tab id as the active tab.
 */
internal class TabSelectAction(private val id: String, private val activeTab: MutableState<String>) : () -> Unit {
    override fun invoke() {
        activeTab.value = id
    }
}
