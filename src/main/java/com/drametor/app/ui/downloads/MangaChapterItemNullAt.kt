/*
 * Index-to-value function that always returns null, but it still reads items[idx], so an
 * out-of-range index throws.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.OfflineMangaChapter

internal class MangaChapterItemNullAt(
    private val items: List<OfflineMangaChapter>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = items[idx].let { null }
}
