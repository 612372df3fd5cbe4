package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Lock toggle. When the user locks, the controls are hidden. When
 * it unlocks, the controls come back up and the idle timer resets.
 **/
internal class ToggleLockAction(
    private val locked: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactedAt: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // Read again after writing, so the branch below sees the new lock value.
        locked.value = !locked.value
        when {
            // Locking hides the controls; unlocking goes through poke with interactedAt.
            locked.value -> controlsVisible.value = false
            else -> poke(controlsVisible, interactedAt)
        }
    }
}
