/*
 * Appends another discover page to the extra movie list, leaving out movies already shown in the
 * home rows or in the list itself. The loading and has-more flags gate each call. Every successful
 * response moves the page counter forward, even when it brings nothing new.
 */
package com.drametor.app.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem

internal suspend fun loadMoreExtra(
    repository: MovieRepository,
    loadingExtra: MutableState<Boolean>,
    hasMoreExtra: MutableState<Boolean>,
    morePage: MutableIntState,
    extraMovies: SnapshotStateList<MovieItem>,
    discoverData: MutableState<DiscoverResponse?>
) {
    if (loadingExtra.value || !hasMoreExtra.value) return
    loadingExtra.value = true
    try {
        val page = morePage.intValue + 1
        repository.getDiscover(page).onSuccess { response ->
            val newItems = response.items.ifEmpty { response.trending + response.recommended }
            val shownIds = discoverData.value?.let { data ->
                (data.featured + data.trending + data.hot + data.recommended + data.series +
                    data.action + data.comedy + data.romance + data.horror + data.scifi +
                    data.anime + data.ugandawood + data.korean + data.thriller).map { it.sid }
            } ?: emptyList()
            // Skip movies already shown in the rows or in the extra list
            val seen = (extraMovies.map { it.sid } + shownIds).toSet()
            val fresh = newItems.filter { it.sid.isNotBlank() && it.sid !in seen }
            if (fresh.isNotEmpty()) {
                extraMovies.addAll(fresh)
                morePage.intValue = page
                // A page with fewer than 6 items is taken as the last one.
                if (newItems.size < 6) {
                    hasMoreExtra.value = false
                }
            } else {
                morePage.intValue = page
                // Pages with nothing new keep paging until page 15 is reached, then paging stops.
                if (page >= 15) {
                    hasMoreExtra.value = false
                }
            }
        }
    } finally {
        loadingExtra.value = false
    }
}
