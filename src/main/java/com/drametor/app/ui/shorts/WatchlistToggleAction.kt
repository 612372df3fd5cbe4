/*
 * Adds the current item to the stored watchlist or removes it, updates the shared flag and shows a
 * toast with the outcome.
 */
package com.drametor.app.ui.shorts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.SavedMovie
import com.drametor.app.data.model.MovieItem

internal class WatchlistToggleAction(
    private val appDataStore: AppDataStore,
    private val item: MovieItem,
    private val context: Context,
    private val inWatchlist: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag takes the value returned by the store rather than flipping locally, so the
        // bookmark icon follows what the store reports after the toggle.
        inWatchlist.value = appDataStore.toggleWatchlist(
            SavedMovie(
                sid = item.sid,
                dp = item.dp,
                title = item.title,
                poster = item.poster
            )
        )
        // The toast reads the flag after it was updated, so its text matches the new state: "Saved
        // to List" when added, "Removed" otherwise.
        Toast.makeText(
            context,
            if (inWatchlist.value) "Saved to List" else "Removed",
            Toast.LENGTH_SHORT
        ).show()
    }
}
