/*
 * Tears down the watch screen's player when its Compose effect is disposed. It saves how far
 * playback got, returns the activity to portrait, detaches the listener and releases the player,
 * in that order. Position and duration come from state holders, with the player's own values as
 * backup.
 */
package com.drametor.app.ui.watch

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.MovieDetailResponse

class PlayerReleaseDisposable(
    private val exoPlayer: ExoPlayer,
    private val appDataStore: AppDataStore,
    private val sid: String,
    private val dp: String,
    private val resolvedTitle: String,
    private val activity: Activity?,
    private val listener: Player.Listener,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val detailData: MutableState<MovieDetailResponse?>,
    private val isSeries: MutableState<Boolean>,
    private val currentSeason: MutableState<String>,
    private val currentEpisode: MutableState<String>,
) : DisposableEffectResult {
    /** Saves watch progress, restores portrait orientation and releases the player. */
    override fun dispose() {
        // Progress saving is wrapped on its own, so a failure here still lets orientation reset
        // and release run.
        try {
            // A tracked value of 0 means nothing was recorded, so the live player value is read
            // instead.
            val dur = if (durationMs.longValue > 0L) durationMs.longValue else exoPlayer.duration
            val pos = if (positionMs.longValue > 0L) positionMs.longValue else exoPlayer.currentPosition
            // Only positions past 1.5 seconds are saved, so merely opening a title leaves no
            // progress entry; 1200 ms is skipped, 1600 ms is stored.
            if (pos > 1500L) {
                // Season and episode are stored only for series and are null for movies; a missing
                // poster is stored as an empty string.
                appDataStore.saveProgress(
                    sid,
                    dp,
                    resolvedTitle,
                    detailData.value?.poster ?: "",
                    if (isSeries.value) currentSeason.value else null,
                    if (isSeries.value) currentEpisode.value else null,
                    pos,
                    if (dur > 0) dur else 0L
                )
            }
        } catch (_: Exception) { }
        try { activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT } catch (_: Exception) { }
        // The listener is removed before release and after the reads above, which still need a
        // live player.
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
