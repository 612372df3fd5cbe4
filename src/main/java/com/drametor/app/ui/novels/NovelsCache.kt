/*
 * Holds one process-wide novel list, empty until something assigns it.
 */
package com.drametor.app.ui.novels

import com.drametor.app.data.model.NovelItem

import kotlin.collections.emptyList

object NovelsCache {
    var cachedNovels: List<NovelItem> = emptyList()
}
