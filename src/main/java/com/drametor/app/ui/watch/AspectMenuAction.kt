/*
 * Sets the shared player-menu state to "aspect" and records the current time in interactedAt as
 * the latest interaction.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class AspectMenuAction(
    private val playerMenu: MutableState<String?>,
    private val interactedAt: MutableLongState
) : () -> Unit {
    override fun invoke() {
        playerMenu.value = "aspect"
        interactedAt.longValue = System.currentTimeMillis()
    }
}
