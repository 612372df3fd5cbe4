package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

internal class AllProviderChipItem(
    private val selectedPdState: MutableState<String>,
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // "all" is the id meaning no provider is picked. The unkeyed remember keeps one handler,
        // which always writes "all" through the captured state.
        ProviderChip("All Providers", (selectedPdState.value == "all"), remember {
            object : Function0<Unit> {
                override fun invoke() {
                    selectedPdState.value = "all"
                }
            }
        })
    }
}
