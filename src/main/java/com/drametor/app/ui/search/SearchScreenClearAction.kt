/*
 * Resets the search screen: one call empties the query text, the result list and the suggestion
 * list through the three setters.
 */
package com.drametor.app.ui.search

import com.drametor.app.data.model.MovieItem

internal class ClearAction(
    private val setQuery: (String) -> Unit,
    private val setItems: (List<MovieItem>) -> Unit,
    private val setSuggestions: (List<String>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        setQuery.invoke("")
        setItems.invoke(emptyList())
        setSuggestions.invoke(emptyList())
    }
}
