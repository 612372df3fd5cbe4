/*
 * Flips the shared showInfo boolean state on each call, as a callback.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

class ToggleInfoLambda(
    private val showInfoState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showInfoState.value = !showInfoState.value }
}
