/*
 * Text-change callback that writes each new string into the wrapped notes state, replacing the old
 * value.
 */
package com.drametor.app.ui.profile

import androidx.compose.runtime.MutableState

/** Updates the request's notes field. */
internal class ProfileScreenReqNotesSetter(
    private val reqNotes: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        reqNotes.value = it
    }
}
