/*
 * Function object that, when invoked, sets the shared sub-tab state to "history".
 */
package com.drametor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class ProfileSelectHistoryTab(
    private val activeSubTab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        activeSubTab.value = "history"
    }
}
