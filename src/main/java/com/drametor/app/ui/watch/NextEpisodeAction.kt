/*
 * Advances currentEpisode by one only when hasNext is true, and refreshes interactedAt either way.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class NextEpisodeAction(
    private val hasNext: Boolean,
    private val currentEpisode: MutableState<String>,
    private val interactedAt: MutableLongState
) : () -> Unit {
    override fun invoke() {
        if (hasNext) {
            // A non-numeric episode counts as 0, so "abc" becomes "1"; "7" becomes "8".
            currentEpisode.value = ((currentEpisode.value.toIntOrNull() ?: 0) + 1).toString()
        }
        interactedAt.longValue = System.currentTimeMillis()
    }
}
