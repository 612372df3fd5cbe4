/*
 * Turns an (index, chapter) key function into an index-only one by looking the chapter up in
 * items; an out-of-range index throws.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.OfflineMangaChapter

internal class MangaChapterItemKeyAt(
    private val key: (Int, OfflineMangaChapter) -> Any,
    private val items: List<OfflineMangaChapter>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
