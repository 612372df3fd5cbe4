/*
 * Mirrors a Media3 player's buffering and playing flags into Compose state and handles playback
 * errors for the page on screen. The first retryable network error on a page calls the shared
 * retry holder once. Later errors, and errors of any other kind, only show a reload hint.
 */
package com.drametor.app.ui.shorts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import kotlin.jvm.internal.Ref

class ShortItemPlayerListener(
    private val isBuffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val isCurrent: State<Boolean>,
    private val context: Context,
    private val retryEpisode: Ref.ObjectRef<() -> Unit>,
    private val triedEpRefresh: MutableState<Boolean>,
) : Player.Listener {
    /**
     * Only STATE_BUFFERING sets true, so idle, ready and ended all clear the flag.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
    }

    override fun onIsPlayingChanged(nowPlaying: Boolean) {
        isPlaying.value = nowPlaying
    }

    override fun onPlayerError(ex: PlaybackException) {
        // Errors from pages that are not current are ignored, so off-screen players raise no
        // toasts or retries.
        if (!isCurrent.value) return
        val code = ex.errorCode
        // Network I/O failures get one automatic episode refresh before the user is told to reload.
        val retryable = code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
            code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
            code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        // The flag is set before the retry is invoked, so a failure of that retry falls to the
        // else branch instead of retrying again.
        if (!triedEpRefresh.value && retryable) {
            triedEpRefresh.value = true
            Toast.makeText(context, "Reconnecting…", Toast.LENGTH_SHORT).show()
            retryEpisode.element.invoke()
        } else {
            Toast.makeText(
                context,
                "Network error — pull down with two fingers to reload",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
