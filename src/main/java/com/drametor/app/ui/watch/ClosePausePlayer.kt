package com.drametor.app.ui.watch

import androidx.media3.exoplayer.ExoPlayer

/** Pauses playback; registered as the PiP-closed hook. */
internal class ClosePausePlayer(private val exoPlayer: ExoPlayer) : () -> Unit {
    /**
     * Any exception from pause is swallowed, so this hook never throws.
     */
    override fun invoke() { try { exoPlayer.pause() } catch (_: Exception) {} }
}
