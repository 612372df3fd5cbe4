/*
 * Maps a list index to the key of the item there; an index outside the list throws.
 */
package com.drametor.app.ui.shorts

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
