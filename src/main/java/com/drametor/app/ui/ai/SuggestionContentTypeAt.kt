/*
 * Index lookup of suggestion content types: invoke(i) returns contentType(items[i]).
 */
package com.drametor.app.ui.ai

internal class SuggestionContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
