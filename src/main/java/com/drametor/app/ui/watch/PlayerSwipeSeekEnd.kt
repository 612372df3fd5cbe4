package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerSwipeSeekEnd(
    private val swipeMode: MutableState<String>,
    private val scrubMs: MutableState<Long?>,
    private val exoPlayer: ExoPlayer,
    private val durMs: MutableLongState,
    private val posMs: MutableLongState,
) : Function0<Unit> {
    override fun invoke() {
        // Only a seek swipe commits, and a null scrub value means nothing is sought.
        if (PlayerHelpers.getSwipeMode(this.swipeMode) == "seek") {
            val target = PlayerHelpers.getScrubMs(this.scrubMs)
            if (target != null) PlayerHelpers.seekToMs(
                exoPlayer = this.exoPlayer,
                durMs = this.durMs,
                posMs = this.posMs,
                target = target
            )
        }
        // Scrub and mode are cleared in every case.
        PlayerHelpers.setScrubMs(this.scrubMs, null)
        PlayerHelpers.setSwipeMode(this.swipeMode, "")
    }
}
