/*
 * Maps a list index to the content type of the item there.
 */
package com.drametor.app.ui.novels

private class SuggestionItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
