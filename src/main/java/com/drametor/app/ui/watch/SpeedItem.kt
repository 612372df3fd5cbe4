/*
 * Shows playback speed as a pill such as "1.5x", highlighted away from normal speed, which opens
 * the speed menu on tap.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.SpeedItem(
    playbackSpeed: MutableState<Float>,
    playerMenu: MutableState<String?>,
    interactedAt: MutableLongState
) {
    // Normal speed prints as "1.0x", and the active check uses exact float equality with 1.0f.
    val spd = "${playbackSpeed.value}x"
    VlcPill(spd, active = playbackSpeed.value != 1.0f, onClick = { playerMenu.value = "speed"; interactedAt.longValue = System.currentTimeMillis() })
}
