/*
 * Builds the handler for picking an episode from the sheet. A locked episode closes the sheet and
 * opens the subscription screen. Any other episode records the pick, marks it active and closes
 * the sheet.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.util.CrashReporter

fun onEpisodeSelect(
    isLocked: Boolean,
    onOpenSubscription: () -> Unit,
    epNum: Int,
    pageItem: MovieItem,
    showEpisodeSheet: MutableState<Boolean>,
    epPick: MutableState<Pair<String, Int>?>,
    epPickSeq: MutableIntState,
    activeEp: MutableIntState,
    activeEpBySid: MutableState<Map<String, Int>>,
): () -> Unit = {
    if (isLocked) {
        showEpisodeSheet.value = false
        onOpenSubscription()
    } else {
        CrashReporter.breadcrumb("shorts episode pick ep=$epNum")
        epPick.value = pageItem.sid to epNum
        // Bumping the counter means two picks of the same sid and episode still differ in state.
        epPickSeq.intValue += 1
        activeEp.intValue = epNum
        activeEpBySid.value = activeEpBySid.value + (pageItem.sid to epNum)
        showEpisodeSheet.value = false
    }
}
