/*
 * Click handler holding one history item; invoking it forwards that item to the supplied
 * item-click callback.
 */
package com.drametor.app.ui.components

import com.drametor.app.data.local.HistoryItem
import kotlin.jvm.internal.Lambda

internal class ContinueWatchingItemClick(
    private val onItemClick: (HistoryItem) -> Unit,
    private val item: HistoryItem,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
