/*
 * Acts as the cleanup result of a DisposableEffect that detaches a listener and then releases the
 * player it was attached to.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            exoPlayer.removeListener(listener)
        } catch (_: Exception) {
        }
        // This step has its own try block, so release still runs when removeListener throws. After
        // release the player can no longer be used.
        try {
            exoPlayer.release()
        } catch (_: Exception) {
        }
    }
}
