/*
 * Hides the update prompt by marking it dismissed and clearing the pending update held in shared
 * state.
 */
package com.drametor.app

import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.AppVersionResponse

internal class DismissUpdateAction(
    private val updateDismissedState: MutableState<Boolean>,
    private val updateInfoState: MutableState<AppVersionResponse?>,
) : () -> Unit {
    override fun invoke() {
        updateDismissedState.value = true
        updateInfoState.value = null
    }
}
