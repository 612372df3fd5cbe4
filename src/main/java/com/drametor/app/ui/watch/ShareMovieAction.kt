/*
 * Wraps a shareMovie call as a no-argument function object so it can be passed directly as a click
 * handler, forwarding its stored arguments unchanged on each invocation.
 */
package com.drametor.app.ui.watch

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Shares the movie
 */
internal class ShareMovieAction(
    private val resolvedTitle: String,
    private val dp: String,
    private val sid: String,
    private val context: Context,
    private val title: String,
    private val isSeries: MutableState<Boolean>,
    private val currentSeason: MutableState<String>,
    private val currentEpisode: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // The state holders themselves are forwarded rather than snapshots of their values, so
        // whatever they hold when the click fires reaches shareMovie.
        shareMovie(resolvedTitle, dp, sid, context, title, isSeries, currentSeason, currentEpisode)
    }

}
