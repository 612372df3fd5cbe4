/*
 * Gives every index a null content type after reading items[i].
 */
package com.drametor.app.ui.novels

class NovelDetailItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
