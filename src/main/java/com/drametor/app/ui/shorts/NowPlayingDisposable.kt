/*
 * Acts as the cleanup result of a DisposableEffect, cancelling the now-playing entry for npKey
 * when the effect is disposed.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.DisposableEffectResult
import com.drametor.app.player.NowPlayingController

internal class NowPlayingDisposable(
    private val npKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        NowPlayingController.cancel(npKey)
    }
}
