/*
 * Draws a full-width row of three tiles labelled Watchlist, History and Offline, each showing a
 * label over a count. The counts come from the sizes of the shared watchlist and history states
 * and from the fixed offlineCount. The Watchlist and History tiles compare the shared activeSubTab
 * string with "watchlist" and "history" to pick their fill and border. Their click handlers are
 * handed that same state object. The Offline tile has fixed colours and passes its click handler
 * the onOpenDownloads callback instead.
 */
package com.drametor.app.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.local.HistoryItem
import com.drametor.app.data.local.SavedMovie
import com.drametor.app.ui.theme.BrandAccent

/**
 * The class keeps references to the states rather than copies of their values, so reading .value
 * inside invoke during composition makes this item recompose when a new list or tab value is
 * assigned. offlineCount is a plain Int, so it only changes when a new instance is built.
 */
internal class ProfileTabsItem(
    private val onOpenDownloads: () -> Unit,
    private val activeSubTab: MutableState<String>,
    private val watchlist: MutableState<List<SavedMovie>>,
    private val history: MutableState<List<HistoryItem>>,
    private val offlineCount: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The tiles share the width with weight(1f) after the two 10dp gaps are taken out. For
        // example, a 340dp row gives each tile (340 - 20) / 3 ≈ 106.7dp.
        Row(
            modifier =
                Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This value is read once so both tiles compare against the same string. A match must
            // be exact, so any value other than "watchlist" or "history" leaves both tiles
            // unhighlighted.
            val active = activeSubTab.value
            // When selected, this tile gets the lighter fill and a BrandAccent border. Otherwise
            // it gets the darker fill and a faint white border.
            Surface(
                modifier =
                    Modifier.weight(1f).clickable(onClick = WatchlistTabSelect(activeSubTab)),
                shape = RoundedCornerShape(12.dp),
                color = if (active == "watchlist") Color(0xFF1E2838) else Color(0xFF111722),
                border =
                    BorderStroke(
                        1.dp,
                        if (active == "watchlist") BrandAccent else Color.White.copy(alpha = 0.08f),
                    ),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label is limited to one line and ellipsized. A narrow tile then
                    // truncates its label instead of wrapping and growing taller than the other
                    // tiles.
                    Text(
                        text = "Watchlist",
                        color = Color(0xFFB6C0D7),
                        style =
                            MaterialTheme.typography.bodyMedium.copy(
                                fontSize = 15.sp,
                                textAlign = TextAlign.Center,
                            ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The count is the current list size, so an empty watchlist shows "0".
                    Text(
                        text = "${watchlist.value.size}",
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium.copy(textAlign = TextAlign.Center),
                    )
                }
            }
            // This tile uses the same highlight rule as the Watchlist tile, keyed on "history".
            Surface(
                modifier =
                    Modifier.weight(1f).clickable(onClick = ProfileSelectHistoryTab(activeSubTab)),
                shape = RoundedCornerShape(12.dp),
                color = if (active == "history") Color(0xFF1E2838) else Color(0xFF111722),
                border =
                    BorderStroke(
                        1.dp,
                        if (active == "history") BrandAccent else Color.White.copy(alpha = 0.08f),
                    ),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "History",
                        color = Color(0xFFB6C0D7),
                        style =
                            MaterialTheme.typography.bodyMedium.copy(
                                fontSize = 15.sp,
                                textAlign = TextAlign.Center,
                            ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "${history.value.size}",
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium.copy(textAlign = TextAlign.Center),
                    )
                }
            }
            // Nothing here reads active, so this tile always looks unselected and never passes
            // activeSubTab anywhere.
            Surface(
                modifier = Modifier.weight(1f).clickable(onClick = ProfileOpenDownloads(onOpenDownloads)),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF111722),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Offline",
                        color = Color(0xFFB6C0D7),
                        style =
                            MaterialTheme.typography.bodyMedium.copy(
                                fontSize = 15.sp,
                                textAlign = TextAlign.Center,
                            ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This number is the count given to the constructor, not a live state.
                    Text(
                        text = "$offlineCount",
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium.copy(textAlign = TextAlign.Center),
                    )
                }
            }
        }
    }
}
