/*
 * A function object that, when invoked, sets the shared audio menu flag to true.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

// Opens the audio menu.
internal class AudioMenuToggle(val audioMenuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        audioMenuOpen.value = true
    }
}
