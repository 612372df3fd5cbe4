/*
 * Index lookup of suggestion keys: invoke(i) returns key(items[i]).
 */
package com.drametor.app.ui.ai

internal class SuggestionKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
