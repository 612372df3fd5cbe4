/*
 * Shows the watchlist button as a lazy-list item: a rounded surface whose background tracks
 * inWatchlist and whose click runs WatchlistToggle with every value it needs. The surface owns the
 * click and the colour, while WatchlistButton draws the icon and label from the same flag. As a
 * result, both parts switch together when the flag changes, for example from dark grey "Save" to
 * brand-accent "Saved".
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.ui.theme.brandAccent

/**
 * Add to Watchlist / Save button item.
 */
internal class WatchlistItem(
    private val inWatchlist: MutableState<Boolean>,
    private val appDataStore: AppDataStore,
    private val sid: String,
    private val dp: String,
    private val resolvedTitle: String,
    private val detailData: MutableState<MovieDetailResponse?>,
    private val currentSeason: MutableState<String>,
    private val currentEpisode: MutableState<String>,
    private val toastMsg: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Item() {
            // ═══ Watchlist Button ═══
            Surface(
                modifier = Modifier.clickable(onClick = WatchlistToggle(appDataStore, sid, dp, resolvedTitle, detailData, currentSeason, currentEpisode, inWatchlist, toastMsg)),
                shape = RoundedCornerShape(18.dp),
                color = if (inWatchlist.value) brandAccent else Color(0xFF242426)
            ) {
                // Handing over the same inWatchlist state keeps the icon and label in step with
                // this surface's background colour.
                WatchlistButton(inWatchlist).Content()
            }
    }
}
