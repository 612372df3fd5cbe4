/*
 * Adapts an item-based content-type function into an index lookup over items.
 */
package com.drametor.app.ui.shorts

class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
