/*
 * Draws one clickable quality chip for the entry at a given index of a list whose entries must be
 * Quality values. The chip is highlighted when its resolution equals the shared
 * selected-resolution state, and a tap hands the quality, the player and both shared states to
 * SwitchToQuality.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.model.Quality
import com.drametor.app.ui.theme.brandAccent

// ══════════════════════════════════════════════════════════════════════════════
// Item content for one quality chip in a [LazyItemScope] (draws a Surface);
// (idx:Int,q) — takes the selectedRes and userPickedRes states
// ══════════════════════════════════════════════════════════════════════════════
class QualityChipItem(
    private val items: List<Any?>,
    private val selectedResState: MutableState<Int>,
    private val exoPlayer: ExoPlayer,
    private val userPickedResState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a Quality.
        val q = (items[index] as Quality)
        val isSel = q.res == selectedResState.value
        // Reading selectedResState here subscribes each chip to it, so a change to the selection
        // recomposes every chip and moves the highlight.
        Surface(modifier = Modifier.clickable(onClick = SwitchToQuality(q, exoPlayer, userPickedResState, selectedResState)), shape = RoundedCornerShape(12.dp), color = if (isSel) {
                            (brandAccent)
                        } else {
                            Color(
                            0xFF242426
                            )
                        }) { QualityChip(q, isSel) } }
}
