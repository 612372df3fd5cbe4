/*
 * Toggles playback by reading isPlaying first, so a playing player pauses and a paused one plays;
 * exceptions are ignored.
 */
package com.drametor.app.ui.shorts

import androidx.media3.exoplayer.ExoPlayer

internal class PlayPauseAction(
    private val exoPlayer: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        try {
            if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        } catch (_: Exception) {
        }
    }
}
