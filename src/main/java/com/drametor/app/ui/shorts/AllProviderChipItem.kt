/*
 * Renders the "All Providers" chip, shown selected while the shared provider selection holds
 * "all"; tapping it writes "all" through SelectProviderClick.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AllProviderChipItem(
    private val selectedPdState: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ProviderChip("All Providers", (selectedPdState.value == "all"), remember { SelectProviderClick("all", selectedPdState) })
    }
}
