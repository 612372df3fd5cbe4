/*
 * Click handler that switches the shared tab state to the popular tab.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

internal class SelectTopTab(
    private val tab: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        tab.value = "popular"
    }
}
