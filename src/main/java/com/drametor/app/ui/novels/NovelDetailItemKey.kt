/*
 * Turns index i into key(i, items[i]) for item keys.
 */
package com.drametor.app.ui.novels

class NovelDetailItemKey(
    private val key: (Int, Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(i, items[i])
}
