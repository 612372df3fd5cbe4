/*
 * Publishes suggestion items to state only when the current query has non-blank text.
 */
package com.drametor.app.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun updateSearchSuggestions(
    items: List<String>,
    currentQuery: State<String>,
    suggestions: MutableState<List<String>>
) {
    if (currentQuery.value.trim().isNotEmpty()) suggestions.value = items
}
