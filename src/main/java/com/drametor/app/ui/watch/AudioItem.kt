/*
 * Shows the audio-track pill in the player's control row; tapping it sets playerMenu to "audio"
 * and stamps interactedAt with the current time.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.AudioItem(
    langOptions: List<String>,
    audioTrack: MutableState<String>,
    playerMenu: MutableState<String?>,
    interactedAt: MutableLongState
) {
    // The label falls back to "Audio" for "all" or no language options, but the pill stays active
    // for any track other than "all".
    val audioLabel = if (audioTrack.value == "all" || langOptions.isEmpty()) "Audio" else audioTrack.value
    VlcPill(audioLabel, active = audioTrack.value != "all", onClick = { playerMenu.value = "audio"; interactedAt.longValue = System.currentTimeMillis() })
}
