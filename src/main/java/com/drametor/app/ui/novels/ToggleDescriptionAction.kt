/*
 * Flips a shared Boolean state each time it is invoked, as a plain callback.
 */
package com.drametor.app.ui.novels

import androidx.compose.runtime.MutableState

internal class ToggleDescriptionAction(
    private val descExpanded: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        descExpanded.value = !descExpanded.value
    }
}
