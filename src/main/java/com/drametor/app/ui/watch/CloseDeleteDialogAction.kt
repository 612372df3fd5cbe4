/*
 * Only sets confirmDeleteOffline to false; unlike DeleteOfflineAction, it removes no download.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

internal class CloseDeleteDialogAction(
    private val confirmDeleteOffline: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmDeleteOffline.value = false
    }
}
