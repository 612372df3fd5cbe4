/*
 * Switch handler for the progress bar that sets the Compose state and then persists the same value
 * through AppDataStore, keeping both in step.
 */
package com.drametor.app.ui.components

import androidx.compose.runtime.MutableState
import com.drametor.app.data.local.AppDataStore
import kotlin.jvm.internal.Lambda

internal class PlayerShowProgressBarToggle(
    private val store: AppDataStore,
    private val showBar: MutableState<Boolean>,
) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(on: Boolean) { showBar.value = on; store.setShowProgressBar(on) }
}
