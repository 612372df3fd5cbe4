/*
 * Puts the watch screen's control pills into a lazy row, one item per control in a fixed order:
 * fit mode, speed, audio, subtitles, sleep timer, repeat. Each item gets the state holders it
 * reads and writes, and all six share interactedAt.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class WatchScreenLazyRowBuilder(
    private val fitMode: MutableState<String>,
    private val playerMenu: MutableState<String?>,
    private val interactedAt: MutableLongState,
    private val playbackSpeed: MutableState<Float>,
    private val langOptions: List<String>,
    private val audioTrack: MutableState<String>,
    private val selectedSubIndex: MutableState<Int>,
    private val sleepAtMs: MutableState<Long?>,
    private val repeatMode: MutableState<String>,
    private val toastMsg: MutableState<String?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        with(lazyRow) {
            item { FitModeItem(fitMode, playerMenu, interactedAt) }
            item { SpeedItem(playbackSpeed, playerMenu, interactedAt) }
            item { AudioItem(langOptions, audioTrack, playerMenu, interactedAt) }
            item { SubsItem(selectedSubIndex, playerMenu, interactedAt) }
            item { SleepItem(sleepAtMs, playerMenu, interactedAt) }
            item {
            // The label follows repeatMode: "one" shows "Repeat 1", "all" shows "Repeat ∞", and
            // any other value, "off" included, shows plain "Repeat". The pill is active for every
            // value except "off".
            VlcPill(
                text = when (repeatMode.value) {
                    "one" -> "Repeat 1"
                    "all" -> "Repeat ∞"
                    else -> "Repeat"
                },
                active = repeatMode.value != "off",
                onClick = RepeatModeAction(repeatMode, toastMsg, interactedAt),
            )
            }
        }
    }
}
