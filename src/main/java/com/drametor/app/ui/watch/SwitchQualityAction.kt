/*
 * Bundles one quality with the player and selection states into a no-argument click handler that
 * forwards them to switchQuality when invoked.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.model.Quality

internal class SwitchQualityAction(
    private val q: Quality,
    private val exoPlayer: ExoPlayer,
    private val userPickedRes: MutableState<Boolean>,
    private val selectedRes: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        switchQuality(exoPlayer, userPickedRes, selectedRes, q)
    }
}
