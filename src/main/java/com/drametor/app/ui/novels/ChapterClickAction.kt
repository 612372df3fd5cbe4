/*
 * Binds one chapter to a shared click callback, as a function that takes no arguments.
 */
package com.drametor.app.ui.novels

import com.drametor.app.data.model.NovelChapter

/** Click handler for each chapter row */
class ChapterClickAction(
    private val onChapterClick: (chapterId: String, title: String) -> Unit,
    private val ch: NovelChapter,
) : () -> Unit {
    /**
     * Example: number 3 and title "Dawn" give the label "CH 3: Dawn".
     */
    override fun invoke() = onChapterClick(ch.id, "CH ${ch.number}: ${ch.title}")
}
