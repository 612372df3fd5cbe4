/*
 * Builds a grid item key from id, source and index, e.g. 7_mangadex_3.
 */
package com.drametor.app.ui.novels

import com.drametor.app.data.model.NovelItem

internal object NovelGridKey : Function2<Int, NovelItem, Any> {
    override fun invoke(
        index: Int,
        novel: NovelItem,
    ): Any = "${novel.id}_${novel.source}_$index"
}
