/*
 * Lays out a horizontally scrolling row of four action controls below the player and hands the
 * screen's state holders straight through to them. The first three controls are helper objects
 * built inline, each made the receiver of `with` so its composable member can be called. The
 * fourth is an inline Surface whose click handler is a HandoffClick instance. The MutableState
 * parameters are passed as references, so any writes the helpers make are seen by the caller and
 * by the other items. isDownloaded, isDownloading and isQueued arrive as plain values, so this row
 * must recompose before it sees new ones.
 */
package com.drametor.app.ui.watch

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.download.OfflineEntry
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality

// Row of action buttons under the player.
@Composable
internal fun WatchActionRow(
    inWatchlist: MutableState<Boolean>, appDataStore: AppDataStore,
    sid: String, dp: String, resolvedTitle: String, detailData: MutableState<MovieDetailResponse?>,
    currentSeason: MutableState<String>, currentEpisode: MutableState<String>,
    toastMsg: MutableState<String?>, context: Context, title: String,
    isSeries: MutableState<Boolean>, isDownloaded: Boolean,
    confirmDeleteOffline: MutableState<Boolean>, isPremiumUser: MutableState<Boolean>,
    onOpenSubscription: () -> Unit, activity: Activity?,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    userPickedRes: MutableState<Boolean>, qualities: MutableState<List<Quality>>,
    selectedRes: MutableState<Int>, currentStreamUrl: MutableState<String?>,
    pendingDownload: MutableState<PendingDownload?>,
    isDownloading: Boolean, isQueued: Boolean,
    dlEntry: State<OfflineEntry?>
) {
    // LazyRow composes items only as they scroll into view. The 8dp spacing and the vertical
    // centering line up buttons of different heights.
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A new WatchlistItem is built on each recomposition of this item. `with` makes it the
        // receiver, so Item() resolves to its member.
        item { with(WatchlistItem(inWatchlist, appDataStore, sid, dp, resolvedTitle, detailData, currentSeason, currentEpisode, toastMsg)) { Item() } }
        item { with(WatchScreenCardItem(resolvedTitle, dp, sid, context, title, isSeries, currentSeason, currentEpisode)) { invoke() } }
        // The download item takes the most inputs, including the permission launcher, the plain
        // download flags and the dlEntry state.
        item { with(DownloadItemCard(isDownloaded, confirmDeleteOffline, title, dp, isPremiumUser, onOpenSubscription, activity, sid, permissionLauncher, detailData, toastMsg, currentSeason, currentEpisode, isSeries, userPickedRes, qualities, selectedRes, currentStreamUrl, context, pendingDownload, isDownloading, isQueued, dlEntry)) { invoke() } }

        // Fourth button; a tap runs HandoffClick.
        item {
            // The HandoffClick is rebuilt on each recomposition. It captures the current state
            // holders rather than their values.
            Surface(
                modifier = Modifier.clickable(onClick = HandoffClick(title, dp, isPremiumUser, onOpenSubscription, sid, context, detailData, toastMsg, currentSeason, currentEpisode, isSeries, qualities, selectedRes, currentStreamUrl)),
                shape = RoundedCornerShape(18.dp), color = Color(0xFF242426)
            ) { Text(text = "🌐 Open Website -->", fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 26.dp, vertical = 13.dp)) }
        }
    }
}
