/*
 * Callback bound to one chapter that calls onOpenMangaChapter with the chapter's novelId,
 * chapterId, a display title and its source.
 */
package com.drametor.app.ui.downloads

import com.drametor.app.data.download.OfflineMangaChapter

internal class OpenChapterAction(
    private val onOpenMangaChapter: (String, String, String, String) -> Unit,
    private val chapter: OfflineMangaChapter,
) : () -> Unit {
    override fun invoke() {
        // The third argument reads, for example, "Chapter 5: Intro" for chapterNumber 5 and
        // chapterTitle Intro.
        onOpenMangaChapter(
            chapter.novelId,
            chapter.chapterId,
            "Chapter ${chapter.chapterNumber}: ${chapter.chapterTitle}",
            chapter.source,
        )
    }
}
