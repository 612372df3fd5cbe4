/*
 * Clears the stored viewing history through AppDataStore and also empties the Compose state
 * holding it, so the list on screen updates at once, then shows a toast.
 */
package com.drametor.app.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.HistoryItem

internal class ClearHistoryAction(
    private val appDataStore: AppDataStore,
    private val context: Context,
    private val historyState: MutableState<List<HistoryItem>>
) : () -> Unit {
    override fun invoke() {
        appDataStore.clearHistory()
        historyState.value = emptyList()
        Toast.makeText(context, "History cleared", Toast.LENGTH_SHORT).show()
    }
}
