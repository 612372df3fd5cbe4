/*
 * Builds the key novelId_chapterId_idx. For example, novelId n1 and chapterId c7 at index 3 give
 * n1_c7_3.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.OfflineMangaChapter

object MangaChapterKey : (Int, OfflineMangaChapter) -> String {
    override fun invoke(idx: Int, m: OfflineMangaChapter): String =
        "${m.novelId}_${m.chapterId}_$idx"
}
