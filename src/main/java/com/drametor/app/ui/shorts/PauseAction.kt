/*
 * Pauses the player when invoked, and swallows any exception from pause so the caller sees no
 * failure.
 */
package com.drametor.app.ui.shorts

import androidx.media3.exoplayer.ExoPlayer

internal class PauseAction(
    private val exoPlayer: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        try {
            exoPlayer.pause()
        } catch (_: Exception) {
        }
    }
}
