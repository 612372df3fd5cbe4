/*
 * Wraps one quality choice as a no-argument callback that passes the player, both selection states
 * and that quality to switchQuality.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.model.Quality

internal class SwitchToQuality(
    private val q: Quality,
    private val exoPlayer: ExoPlayer,
    private val userPickedRes: MutableState<Boolean>,
    private val selectedRes: MutableState<Int>,
) : () -> Unit {
    override fun invoke() { switchQuality(exoPlayer, userPickedRes, selectedRes, q) }
}
