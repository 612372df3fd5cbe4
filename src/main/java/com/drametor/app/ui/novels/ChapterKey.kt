package com.drametor.app.ui.novels

import com.drametor.app.data.model.NovelChapter

/** Stable key for LazyColumn items */
object ChapterKey : (Int, NovelChapter) -> String {
    /**
     * Adding the index keeps keys distinct if two chapters share an id, e.g. "abc_3".
     */
    override fun invoke(idx: Int, ch: NovelChapter) = "${ch.id}_$idx"
}
