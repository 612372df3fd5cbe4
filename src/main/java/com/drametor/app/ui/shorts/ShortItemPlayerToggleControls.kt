/*
 * Handles a single tap by flipping controlsVisible and stamping interactedAt with the current
 * wall-clock time in milliseconds, so other code reading that timestamp sees a fresh interaction.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Tap to toggle controls visibility + mark interaction.
 * Does NOT toggle play/pause.
 */
internal class ShortItemPlayerToggleControls(
    private val controlsVisible: MutableState<Boolean>,
    private val interactedAt: MutableLongState,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        controlsVisible.value = !controlsVisible.value
        interactedAt.longValue = System.currentTimeMillis()
    }
}
