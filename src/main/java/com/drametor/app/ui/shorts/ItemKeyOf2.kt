/*
 * Turns an item-based key function into a lookup by position in items.
 */
package com.drametor.app.ui.shorts

class ItemKeyOf2(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(items[i])
}
