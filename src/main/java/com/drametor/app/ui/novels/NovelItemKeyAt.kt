/*
 * Turns an index-and-novel key function into an index-only lookup over the captured items.
 */
package com.drametor.app.ui.novels

import com.drametor.app.data.model.NovelItem

class NovelItemKeyAt(
    private val key: Function2<Int, NovelItem, Any>,
    private val items: List<NovelItem>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
