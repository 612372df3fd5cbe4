/*
 * Turns an item-based content-type function into a lookup by position in items.
 */
package com.drametor.app.ui.shorts

class ItemContentTypeOf2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
