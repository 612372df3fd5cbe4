/*
 * Flips a shared Boolean state each time it is invoked; DescriptionItem uses it as the click
 * handler that expands or collapses the description.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

/**
 * Toggles showInfo state
 */
internal class ShowInfoToggle(
    private val showInfo: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showInfo.value = !showInfo.value
    }

}
