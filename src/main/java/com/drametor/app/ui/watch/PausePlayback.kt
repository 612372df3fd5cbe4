/*
 * Pauses the player as a callback, swallowing any exception it throws.
 */
package com.drametor.app.ui.watch

import androidx.media3.exoplayer.ExoPlayer

internal class PausePlayback(private val exoPlayer: ExoPlayer) : () -> Unit {
    override fun invoke() { try { exoPlayer.pause() } catch (_: Exception) {} }
}
