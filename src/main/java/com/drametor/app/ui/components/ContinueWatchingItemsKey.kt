/*
 * Turns a per-item key function into the lazy list's index-based key by applying it to
 * items[index].
 */
package com.drametor.app.ui.components

import com.drametor.app.data.local.HistoryItem
import kotlin.jvm.internal.Lambda

class ContinueWatchingItemsKey(
    private val key: (HistoryItem) -> Any,
    private val items: List<HistoryItem>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
