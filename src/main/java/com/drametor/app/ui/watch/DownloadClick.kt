/*
 * Click handler for the download button. A tap either asks to confirm deleting an existing offline
 * copy or passes everything it captured to downloadOffline. It implements Function0<Unit>, so an
 * instance can go wherever a () -> Unit is expected, such as Modifier.clickable. The MutableState
 * holders themselves are passed on, not their values.
 */
package com.drametor.app.ui.watch

import android.app.Activity
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality

internal class DownloadClick(val isDownloaded: Boolean, val confirmDeleteOffline: MutableState<Boolean>, val title: String, val dp: String, val isPremiumUser: MutableState<Boolean>, val onOpenSubscription: () -> Unit, val activity: Activity?, val sid: String, val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, val detailData: MutableState<MovieDetailResponse?>, val toastMsg: MutableState<String?>, val currentSeason: MutableState<String>, val currentEpisode: MutableState<String>, val isSeries: MutableState<Boolean>, val userPickedRes: MutableState<Boolean>, val qualities: MutableState<List<Quality>>, val selectedRes: MutableState<Int>, val currentStreamUrl: MutableState<String?>, val context: Context, val pendingDownload: MutableState<PendingDownload?>) : Function0<Unit> {
  // An existing offline copy asks for delete confirmation, otherwise the download starts
  public override operator fun invoke() {
    // isDownloaded is a plain Boolean fixed when this handler was built, so the branch follows the
    // status at that composition. This line only sets confirmDeleteOffline and never clears it.
    if(isDownloaded) confirmDeleteOffline.value = true else downloadOffline(title, dp, isPremiumUser, onOpenSubscription, activity, sid, permissionLauncher, detailData, toastMsg, currentSeason, currentEpisode, isSeries, userPickedRes, qualities, selectedRes, currentStreamUrl, context, pendingDownload)
  }
}
