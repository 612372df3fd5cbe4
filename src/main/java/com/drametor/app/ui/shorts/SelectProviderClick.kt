package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Handler for one provider chip: stores that chip's id as the selection.
 */
internal class SelectProviderClick(
    private val id: String,
    private val selectedPdState: MutableState<String>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        selectedPdState.value = id
    }
}
