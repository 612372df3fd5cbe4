/*
 * Wraps a key function so it is queried by index into items.
 */
package com.drametor.app.ui.shorts

class ItemKeyOf3(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(items[i])
}
