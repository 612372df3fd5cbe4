/*
 * A click handler that writes its fixed provider id into the shared selection state.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState

internal class SelectProviderClick(
    private val id: String,
    private val selectedPdState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedPdState.value = id
    }
}
