/*
 * Turns an (index, entry) key function into an index-only one by looking the entry up in items; an
 * out-of-range index throws.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.OfflineEntry

internal class OfflineEntryItemKeyAt(
    private val key: (Int, OfflineEntry) -> Any,
    private val items: List<OfflineEntry>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
