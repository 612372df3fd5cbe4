/*
 * Callback bound to one OfflineMangaChapter. When invoked, it passes the context and that
 * chapter's novelId and chapterId to MangaDownloadCenter.deleteChapter.
 */
package com.drametor.app.ui.downloads

import android.content.Context
import com.drametor.app.data.download.OfflineMangaChapter

internal class DeleteMangaChapterAction(
    private val ctx: Context,
    private val chapter: OfflineMangaChapter,
) : () -> Unit {
    override fun invoke() {
        com.drametor.app.data.download.MangaDownloadCenter.deleteChapter(
            ctx, chapter.novelId, chapter.chapterId,
        )
    }
}
