/*
 * Wraps a content-type function so it is queried by index into items.
 */
package com.drametor.app.ui.shorts

class ItemContentTypeOf3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
