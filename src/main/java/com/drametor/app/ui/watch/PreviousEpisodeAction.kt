/*
 * Steps currentEpisode down by one, never below 1, when hasPrev is true; interactedAt is refreshed
 * either way.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class PreviousEpisodeAction(
    private val hasPrev: Boolean,
    private val currentEpisode: MutableState<String>,
    private val interactedAt: MutableLongState
) : () -> Unit {
    override fun invoke() {
        if (hasPrev) {
            var episode = currentEpisode.value.toIntOrNull()
            // A non-numeric value is treated as 2, landing on "1"; "5" gives "4", while "1" or "0"
            // clamp to "1".
            if (episode == null) {
                episode = 2
            }
            var previousEpisode = episode - 1
            previousEpisode = previousEpisode.coerceAtLeast(1)
            currentEpisode.value = previousEpisode.toString()
        }
        interactedAt.longValue = System.currentTimeMillis()
    }
}
