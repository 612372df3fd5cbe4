/*
 * Moves the rail to its next query index and loads it.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.PdItem

/** Pages the list by switching to the next query. */
internal fun pdRailLoadMore(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    hasMore: androidx.compose.runtime.MutableState<Boolean>,
    queryIdx: androidx.compose.runtime.MutableIntState,
    repository: MovieRepository,
    platform: String,
    railItems: SnapshotStateList<PdItem>,
) {
    // Returning early keeps overlapping calls from bumping queryIdx twice while one load is still
    // running.
    if (loading.value || !hasMore.value) return
    // The index is raised before the call so pdRailLoadQuery gets the new value; for example, 0
    // becomes 1.
    queryIdx.intValue += 1
    pdRailLoadQuery(scope, repository, platform, loading, railItems, hasMore, queryIdx.intValue)
}
