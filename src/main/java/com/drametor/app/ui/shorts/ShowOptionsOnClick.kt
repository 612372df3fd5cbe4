/*
 * Opens the player options by setting the shared flag to true. Nothing here sets it back to false.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState

internal class ShowOptionsOnClick(
    private val showPlayerOptions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPlayerOptions.value = true
    }
}
