/*
 * Mirrors ExoPlayer events into the watch screen's Compose state and decides what happens when
 * playback ends or fails. On ready it clears error flags or rejects very short movie streams. On
 * end it follows the repeat mode. On error it tries a fallback URL once, then one fresh resolve
 * for network-type failures, then shows a final message. The triedFallback and triedFreshResolve
 * flags gate each recovery step; only triedFreshResolve is cleared here, on ready.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.MovieDetailResponse
import kotlin.jvm.internal.Ref

class PlayerStateListener(
    private val exoPlayer: ExoPlayer,
    private val appDataStore: AppDataStore,
    private val isBuffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val isSeries: MutableState<Boolean>,
    private val isOfflinePlayback: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val currentStreamUrl: MutableState<String?>,
    private val triedFreshResolve: MutableState<Boolean>,
    private val repeatMode: MutableState<String>,
    private val currentEpisode: MutableState<String>,
    private val detailData: MutableState<MovieDetailResponse?>,
    private val currentSeason: MutableState<String>,
    private val retryPlayback: Ref.ObjectRef<() -> Unit>,
    private val fallbackUrl: MutableState<String?>,
    private val triedFallback: MutableState<Boolean>,
    private val toastMsg: MutableState<String?>,
) : Player.Listener {
    /**
     * Buffering is recomputed on every state change, so any state other than STATE_BUFFERING
     * clears it.
     */
    override fun onPlaybackStateChanged(state: Int) {
        isBuffering.value = state == Player.STATE_BUFFERING
        if (state == Player.STATE_READY) isPlaying.value = exoPlayer.isPlaying
        if (state == Player.STATE_READY) {
            val d = exoPlayer.duration
            // A ready movie lasting from 1 ms to 2 minutes is treated as unreleased; for example,
            // 90_000 ms fails. An unknown duration, which is negative, falls outside the range.
            // Series and offline files skip the check.
            if (d in 1..120_000L && !isSeries.value && !isOfflinePlayback.value) {
                failWith(
                    exoPlayer, error, isBuffering, loading, currentStreamUrl, isPlaying,
                    "This title has not been released yet — full movie is unavailable."
                )
                return
            }
            // Reaching ready clears the error and re-arms the fresh-resolve retry, so a later
            // network drop can reconnect again.
            error.value = null; isBuffering.value = false; triedFreshResolve.value = false
        }
        if (state == Player.STATE_ENDED) {
            isPlaying.value = false
            // Any repeat mode other than "one" or "all" lets playback simply stop.
            when (repeatMode.value) {
                "one" -> try { exoPlayer.seekTo(0); exoPlayer.playWhenReady = true; exoPlayer.play() } catch (_: Exception) {}
                "all" -> {
                    if (isSeries.value) {
                        // Example: episode "3" in a season with maxEp 10 and auto-next on becomes
                        // "4". A non-numeric episode counts as 1. A season not found in detailData
                        // gives maxEp 1, so it restarts instead.
                        val ep = currentEpisode.value.toIntOrNull() ?: 1
                        val maxEp = detailData.value?.seasons?.find { it.n.toString() == currentSeason.value }?.maxEp ?: 1
                        if (ep < maxEp && appDataStore.autoNextEpisode()) currentEpisode.value = (ep + 1).toString()
                        else try { exoPlayer.seekTo(0); exoPlayer.playWhenReady = true; exoPlayer.play() } catch (_: Exception) {}
                    } else {
                        try { exoPlayer.seekTo(0); exoPlayer.playWhenReady = true; exoPlayer.play() } catch (_: Exception) {}
                    }
                }
            }
        }
    }

    override fun onIsPlayingChanged(nowPlaying: Boolean) { isPlaying.value = nowPlaying }

    override fun onPlayerError(ex: PlaybackException) {
        val fb = fallbackUrl.value
        // The fallback URL is tried at most once per triedFallback flag and never for offline
        // playback.
        if (!triedFallback.value && !fb.isNullOrBlank() && !isOfflinePlayback.value) {
            triedFallback.value = true
            try {
                // Playback resumes at the failing position, clamped because currentPosition can be
                // negative.
                val pos = exoPlayer.currentPosition.coerceAtLeast(0L)
                exoPlayer.setMediaItem(MediaItem.fromUri(fb), pos)
                currentStreamUrl.value = fb
                fallbackUrl.value = null; error.value = null
                exoPlayer.prepare(); exoPlayer.playWhenReady = true
                // If switching throws, control falls through to the retry and failure handling
                // below.
                return
            } catch (_: Exception) {}
        }
        val code = ex.errorCode
        // Only these HTTP and network codes count as transient; decoder or format errors go
        // straight to failure.
        val transient = code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        if (!triedFreshResolve.value && !isOfflinePlayback.value && transient) {
            triedFreshResolve.value = true
            toast(toastMsg, "Reconnecting…")
            // The retry action is read from the Ref at error time, so it may be assigned after
            // this listener is built.
            retryPlayback.element()
            return
        }
        // The fallback is dropped so that a later error cannot reuse it.
        fallbackUrl.value = null
        failWith(
            exoPlayer, error, isBuffering, loading, currentStreamUrl, isPlaying,
            if (ex.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                "The video server refused this stream (it may be busy). Pull back and try another."
            else "Couldn't play this video. Pull back and try another."
        )
    }
}
