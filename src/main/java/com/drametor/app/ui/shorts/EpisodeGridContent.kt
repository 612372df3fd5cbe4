/*
 * Fills a lazy grid with one tappable cell per episode, numbered 1 through totalEps, for the short
 * identified by short.sid. Each cell derives two flags. It is current when activeEpBySid maps this
 * sid to the cell's number. It is locked when the user lacks VIP and the number is above freeEps.
 * Those flags choose the cell's fill, border, number colour and weight, and whether a lock icon
 * appears. The state holders belong to the caller and are only handed to onEpisodeSelect, whose
 * result becomes each cell's click handler.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * Implements Function1 over LazyGridScope so an instance can be passed directly as grid content,
 * holding references to the caller's state objects.
 */
internal class EpisodeGridContent(
    private val totalEps: Int,
    private val short: MovieItem,
    private val hasVip: Boolean,
    private val freeEps: Int,
    private val activeEpBySid: MutableState<Map<String, Int>>,
    private val onOpenSubscription: () -> Unit,
    private val showEpisodeSheet: MutableState<Boolean>,
    private val epPick: MutableState<Pair<String, Int>?>,
    private val epPickSeq: MutableIntState,
    private val currentEp: MutableIntState,
) : Function1<LazyGridScope, Unit> {
    /**
     * Each cell reads activeEpBySid.value inside its own item content, so the current-episode
     * styling is tied to that shared state rather than fixed when the grid is built.
     */
    override fun invoke(lazyVerticalGrid: LazyGridScope) {
            // With key null, cells are identified by position, and a totalEps of zero or less
            // gives an empty range and no cells. Example: totalEps 5, freeEps 3 and no VIP give
            // cells 1 to 5, with 4 and 5 locked.
            lazyVerticalGrid.items(
                items = (1..totalEps).toList(),
                key = null,
                span = null,
                contentType = { _ -> null },
                itemContent = { epNo ->
                    val isCurrent = activeEpBySid.value[short.sid] == epNo
                    // Episodes beyond the free allowance need a VIP subscription.
                    val locked = !hasVip && epNo > freeEps
                    Box(
                        modifier = Modifier
                            .height(40.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                // Each cell reads as a small button on a surface
                                // lifted above the sheet.
                                when {
                                    // isCurrent is tested before locked here and in the border and
                                    // text colours, so a locked episode that is current is styled
                                    // as the current chip.
                                    isCurrent -> Color(0xFF0D3835)        // elevated current-episode chip
                                    locked -> Color(0xFF161A22)           // locked: dark-but-lifted surface
                                    else -> Color(0xFF1B2230)             // surface-raised episode button
                                },
                            )
                            .border(
                                1.dp,
                                when {
                                    isCurrent -> brandAccent.copy(alpha = 0.55f)
                                    locked -> Color.White.copy(alpha = 0.05f)
                                    else -> Color.White.copy(alpha = 0.08f)  // clear button edge
                                },
                                RoundedCornerShape(8.dp),
                            )
                            .clickable(onClick = onEpisodeSelect(locked, onOpenSubscription, epNo, short, showEpisodeSheet, epPick, epPickSeq, currentEp, activeEpBySid)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            epNo.toString(),
                            color = when {
                                isCurrent -> brandAccent              // accent number on the current chip
                                locked -> Color(0xFF6B7280)           // muted number on a locked cell
                                else -> Color.White
                            },
                            fontSize = 12.sp,
                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                            fontFamily = outfitFontFamily,
                        )
                        // The icon depends only on locked, so a current episode that is locked
                        // still shows the lock in its top-right corner.
                        if (locked) {
                            // Lock icon marks a paywalled episode.
                            Icon(
                                imageVector = Icons.Default.Lock,
                                contentDescription = "Premium",
                                tint = Color(0xFF9CA3AF),     // muted lock tint
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(3.dp)
                                    .size(9.dp),
                            )
                        }
                    }
                },
            )
    }
}
