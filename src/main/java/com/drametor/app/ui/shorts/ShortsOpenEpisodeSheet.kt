package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState
import com.drametor.app.data.model.MovieItem

/**
 * Example: totalEpisodes 0 or -3 gives a sheet total of 70, and 12 gives 12.
 */
fun onOpenEpisodeList(
    pageItem: MovieItem,
    activeEpisodeShort: MutableState<MovieItem>,
    sheetTotal: MutableState<Int>,
    showEpisodeSheet: MutableState<Boolean>,
): () -> Unit = {
    activeEpisodeShort.value = pageItem
    // Falls back to 70 episodes when the item reports no positive total.
    sheetTotal.value = pageItem.totalEpisodes.takeIf { it > 0 } ?: 70
    showEpisodeSheet.value = true
}
