/*
 * Click handler that forwards its captured title, ids and state holders to handoffDownload. It
 * implements Function0<Unit> so it can serve directly as an onClick.
 */
package com.drametor.app.ui.watch

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality

/**
 * Unlike DownloadClick, it checks no offline status and takes no activity, permission launcher or
 * pendingDownload.
 */
internal class HandoffClick(val title: String, val dp: String, val isPremiumUser: MutableState<Boolean>, val onOpenSubscription: () -> Unit, val sid: String, val context: Context, val detailData: MutableState<MovieDetailResponse?>, val toastMsg: MutableState<String?>, val currentSeason: MutableState<String>, val currentEpisode: MutableState<String>, val isSeries: MutableState<Boolean>, val qualities: MutableState<List<Quality>>, val selectedRes: MutableState<Int>, val currentStreamUrl: MutableState<String?>) : Function0<Unit> {
  public override operator fun invoke() {
    handoffDownload(title, dp, isPremiumUser, onOpenSubscription, sid, context, detailData, toastMsg, currentSeason, currentEpisode, isSeries, qualities, selectedRes, currentStreamUrl)
  }
}
