/*
 * Draws the download button as a rounded Surface inside a lazy list item. A tap runs a
 * DownloadClick built from the same constructor values, and the visible content is a
 * DownloadStatusRow fed the status flags and dlEntry. Every value is captured per instance, so a
 * changed status shows only when a new instance is built.
 */
package com.drametor.app.ui.watch

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drametor.app.data.download.OfflineEntry
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality

/**
 * Holds the click inputs plus isDownloading, isQueued and dlEntry, which are needed only for
 * display.
 */
internal class DownloadItemCard(val isDownloaded: Boolean, val confirmDeleteOffline: MutableState<Boolean>, val title: String, val dp: String, val isPremiumUser: MutableState<Boolean>, val onOpenSubscription: () -> Unit, val activity: Activity?, val sid: String, val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, val detailData: MutableState<MovieDetailResponse?>, val toastMsg: MutableState<String?>, val currentSeason: MutableState<String>, val currentEpisode: MutableState<String>, val isSeries: MutableState<Boolean>, val userPickedRes: MutableState<Boolean>, val qualities: MutableState<List<Quality>>, val selectedRes: MutableState<Int>, val currentStreamUrl: MutableState<String?>, val context: Context, val pendingDownload: MutableState<PendingDownload?>, val isDownloading: Boolean, val isQueued: Boolean, val dlEntry: State<OfflineEntry?>) {
  /**
   * Because of the LazyItemScope receiver, this can only be called from inside a lazy list item
   * block.
   */
  @Composable
  public operator fun LazyItemScope.invoke() {
    // A new DownloadClick is built on every recomposition, so the handler always carries the
    // latest isDownloaded. A downloaded item gets its own background colour. dlEntry is passed as
    // State, not read here, so progress changes are read inside the row.
    Surface(modifier = Modifier.clickable(onClick = DownloadClick(isDownloaded, confirmDeleteOffline, title, dp, isPremiumUser, onOpenSubscription, activity, sid, permissionLauncher, detailData, toastMsg, currentSeason, currentEpisode, isSeries, userPickedRes, qualities, selectedRes, currentStreamUrl, context, pendingDownload)), shape = RoundedCornerShape(18.dp), color = if(isDownloaded) Color(0xFF15332C) else Color(0xFF242426), content = { DownloadStatusRow(isDownloaded, isDownloading, isQueued, dlEntry).invoke() })
  }
}
