/*
 * Turns an item-based content-type function into an index-based one by looking up items[index].
 */
package com.drametor.app.ui.shorts

internal class ShortsTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
