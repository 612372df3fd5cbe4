package com.drametor.app.ui.novels

import com.drametor.app.data.model.NovelChapter

/**
 * Throws on empty chapters; the header creates it only when non-empty.
 */
internal class FirstChapterClick(
    private val chapters: List<NovelChapter>,
    private val onChapterClick: (String, String) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // The first chapter in numeric order, not whatever is first in the list.
        val ch = chapters.minBy { it.number.toDoubleOrNull() ?: Double.MAX_VALUE }
        onChapterClick(ch.id, "CH ${ch.number}: ${ch.title}")
    }
}
