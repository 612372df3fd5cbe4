/*
 * Removes the stored download for sid through DownloadCenter, then clears confirmDeleteOffline and
 * posts the toast whatever remove did.
 */
package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState
import com.drametor.app.data.download.DownloadCenter

internal class DeleteOfflineAction(
    private val sid: String,
    private val isSeries: MutableState<Boolean>,
    private val currentSeason: MutableState<String>,
    private val currentEpisode: MutableState<String>,
    private val confirmDeleteOffline: MutableState<Boolean>,
    private val toastMsg: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // For a movie, season and episode both go as null; for a series, the current values, such
        // as "1" and "3", are passed.
        val season = if (isSeries.value) currentSeason.value else null
        DownloadCenter.remove(sid = sid, season = season, episode = if (isSeries.value) currentEpisode.value else null)
        confirmDeleteOffline.value = false
        toastMsg.value = "Download removed"
    }
}
