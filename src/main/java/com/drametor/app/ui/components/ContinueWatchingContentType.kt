/*
 * Maps a lazy-list index to a content type by applying the given HistoryItem classifier to the
 * item at that index.
 */
package com.drametor.app.ui.components

import com.drametor.app.data.local.HistoryItem
import kotlin.jvm.internal.Lambda

class ContinueWatchingContentType(
    private val contentType: (HistoryItem) -> Any?,
    private val items: List<HistoryItem>,
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
