/*
 * Pauses the player when invoked, with the same catch-and-ignore handling as PauseAction but as
 * its own type.
 */
package com.drametor.app.ui.shorts

import androidx.media3.exoplayer.ExoPlayer

internal class PauseOnClose(
    private val exoPlayer: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        try {
            exoPlayer.pause()
        } catch (_: Exception) {
        }
    }
}
