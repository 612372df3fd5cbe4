/*
 * Packs the play/pause handler's inputs into one object so it can be passed around as a plain ()
 * -> Unit callback. Each call forwards them to togglePlay, then records the time in interactedAt.
 * The MutableState holders let togglePlay read and change live screen state such as loading,
 * error, the stream URL and the quality choices.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState arguments are shared with the caller, so a change on either side is seen by the
 * other; plain values such as sid, dp, startSeason and startEpisode are fixed once the instance is
 * built, so new values need a new instance.
 */
internal class TogglePlayAction(
    private val exoPlayer: ExoPlayer,
    private val error: MutableState<String?>,
    private val isSeries: MutableState<Boolean>,
    private val currentSeason: MutableState<String>,
    private val currentEpisode: MutableState<String>,
    private val appDataStore: AppDataStore,
    private val sid: String,
    private val resolvedTitle: String,
    private val dp: String,
    private val isPremiumUser: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val startSeason: String,
    private val startEpisode: String,
    private val isOfflinePlayback: MutableState<Boolean>,
    private val fallbackUrl: MutableState<String?>,
    private val triedFallback: MutableState<Boolean>,
    private val currentStreamUrl: MutableState<String?>,
    private val selectedRes: MutableState<Int>,
    private val qualities: MutableState<List<Quality>>,
    private val isBuffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val detailData: MutableState<MovieDetailResponse?>,
    private val repository: MovieRepository,
    private val captions: MutableState<List<Caption>>,
    private val userPickedRes: MutableState<Boolean>,
    private val selectedSubIndex: MutableState<Int>,
    private val interactedAt: MutableLongState
) : () -> Unit {
    override fun invoke() {
        // Every field except interactedAt is forwarded in togglePlay's parameter order.
        togglePlay(
            exoPlayer,
            error,
            isSeries,
            currentSeason,
            currentEpisode,
            appDataStore,
            sid,
            resolvedTitle,
            dp,
            isPremiumUser,
            scope,
            loading,
            startSeason,
            startEpisode,
            isOfflinePlayback,
            fallbackUrl,
            triedFallback,
            currentStreamUrl,
            selectedRes,
            qualities,
            isBuffering,
            isPlaying,
            detailData,
            repository,
            captions,
            userPickedRes,
            selectedSubIndex
        )
        // The timestamp is written only after togglePlay returns, so an exception from togglePlay
        // leaves it unchanged.
        interactedAt.longValue = System.currentTimeMillis()
    }
}
