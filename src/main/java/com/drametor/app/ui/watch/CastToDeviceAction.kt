/*
 * Closes the cast picker, then either hands the device, stream URL, title and poster to
 * CastController, pauses the local player and toasts the device name, or only posts a toast
 * prompting to load the episode.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.player.CastController
import com.drametor.app.player.CastTarget

/**
 * Runs when a cast device is picked. Nothing is sent unless a stream URL is already loaded;
 * casting starts from the local position.
 */
internal class CastToDeviceAction(
    private val dev: CastTarget,
    private val resolvedTitle: String,
    private val exoPlayer: ExoPlayer,
    private val showCastPicker: MutableState<Boolean>,
    private val currentStreamUrl: MutableState<String?>,
    private val toastMsg: MutableState<String?>,
    private val detailData: MutableState<MovieDetailResponse?>
) : () -> Unit {
    override fun invoke() {
        showCastPicker.value = false
        val streamUrl = currentStreamUrl.value
        if (!streamUrl.isNullOrBlank()) {
            // The poster is optional: a null detail response sends a null poster.
            val detailResponse = detailData.value
            CastController.connectAndSend(
                dev,
                streamUrl,
                resolvedTitle,
                detailResponse?.poster,
                exoPlayer.currentPosition
            )
            // A failed pause is swallowed so the toast below is still set after the cast has been
            // sent.
            try {
                exoPlayer.pause()
            } catch (ignored: Exception) {
            }
            toastMsg.value = "Casting to ${dev.name}"
        } else {
            toastMsg.value = "Load the episode before casting"
        }
    }
}
