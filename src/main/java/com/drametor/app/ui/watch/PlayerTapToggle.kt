/*
 * Flips the visibility of the controls on a tap unless they are locked, and stamps the interaction
 * time with the moment of that tap.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PlayerTapToggle(
    private val locked: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactedAt: MutableLongState,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        if (this.locked.value) return
        this.controlsVisible.value = !this.controlsVisible.value
        this.interactedAt.longValue = System.currentTimeMillis()
    }
}
