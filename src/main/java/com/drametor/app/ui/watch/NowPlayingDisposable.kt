package com.drametor.app.ui.watch

import androidx.compose.runtime.DisposableEffectResult
import com.drametor.app.player.NowPlayingController

/** Cancels the Now Playing entry for this key when the player leaves. */
class NowPlayingDisposable(
    private val npKey: String,
) : DisposableEffectResult {
    /**
     * Only the Now Playing entry under this npKey is cancelled.
     */
    override fun dispose() { NowPlayingController.cancel(npKey) }
}
