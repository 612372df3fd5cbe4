/*
 * Switches ExoPlayer between playing and paused based on isPlaying. Any exception from the player
 * is swallowed, so the interaction timestamp is still written afterwards.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Toggles play/pause and marks interaction.
 */
internal class ShortItemPlayerPlayPauseToggle(
    private val exoPlayer: ExoPlayer,
    private val interactedAt: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        try {
            if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
        } catch (_: Exception) { /* ignore */ }
        interactedAt.longValue = System.currentTimeMillis()
    }
}
