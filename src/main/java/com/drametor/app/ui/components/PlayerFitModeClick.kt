/*
 * Click handler for one fit-mode option that writes its own key as the chosen mode to state and
 * AppDataStore, so each option needs its own instance.
 */
package com.drametor.app.ui.components

import androidx.compose.runtime.MutableState
import com.drametor.app.data.local.AppDataStore
import kotlin.jvm.internal.Lambda

internal class PlayerFitModeClick(
    private val key: String,
    private val store: AppDataStore,
    private val fit: MutableState<String>,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        fit.value = key
        store.setVideoFitMode(key)
    }
}
