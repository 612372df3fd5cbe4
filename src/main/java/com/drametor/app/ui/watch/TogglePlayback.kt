/*
 * Flips between play and pause by the player's current state, ignoring any exception it throws.
 */
package com.drametor.app.ui.watch

import androidx.media3.exoplayer.ExoPlayer

internal class TogglePlayback(private val exoPlayer: ExoPlayer) : () -> Unit {
    override fun invoke() { try { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() } catch (_: Exception) {} }
}
