/*
 * Packages the arguments for toggleWatchlist into a no-argument function object, used as the
 * watchlist surface's click handler.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.MovieDetailResponse

/**
 * Calls toggleWatchlist()
 */
internal class WatchlistToggle(
    private val appDataStore: AppDataStore,
    private val sid: String,
    private val dp: String,
    private val resolvedTitle: String,
    private val detailData: MutableState<MovieDetailResponse?>,
    private val currentSeason: MutableState<String>,
    private val currentEpisode: MutableState<String>,
    private val inWatchlist: MutableState<Boolean>,
    private val toastMsg: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // resolvedTitle is passed before dp here, the reverse of their constructor order. The
        // state holders, including inWatchlist and toastMsg, are passed as objects rather than
        // values.
        toggleWatchlist(appDataStore, sid, resolvedTitle, dp, detailData, currentSeason, currentEpisode, inWatchlist, toastMsg)
    }

}
