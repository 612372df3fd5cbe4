package com.drametor.app.ui.novels

import com.drametor.app.data.model.NovelItem

class NovelItemContentTypeAt(
    private val items: List<NovelItem>,
) : Function1<Int, Any?> {
    /**
     * Still reads items[index], so an out-of-range index throws before null is returned.
     */
    override operator fun invoke(index: Int): Any? {
        // These items declare no content type
        items[index]
        return null
    }
}
