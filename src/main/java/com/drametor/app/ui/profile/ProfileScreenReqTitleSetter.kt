/*
 * Text-change callback that writes each new string into the wrapped title state, replacing the old
 * value.
 */
package com.drametor.app.ui.profile

import androidx.compose.runtime.MutableState

/** Updates the request's title field. */
internal class ProfileScreenReqTitleSetter(
    private val reqTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        reqTitle.value = it
    }
}
