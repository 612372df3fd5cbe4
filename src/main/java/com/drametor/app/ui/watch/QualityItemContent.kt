/*
 * Renders one resolution chip of a lazy quality list. The item at the given index gets the accent
 * background when its res equals the shared selected resolution. A click builds a
 * SwitchQualityAction from that quality, the player and both shared states, and QualityLabel draws
 * the text inside.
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

internal class QualityItemContent(
    private val items: List<Quality>,
    private val selectedRes: MutableState<Int>,
    private val exoPlayer: ExoPlayer,
    private val userPickedRes: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val q = items[index]
        // Selection compares resolution values only, so two entries with the same res would both
        // show as selected.
        val selected = q.res == selectedRes.value
        val bg = if (selected) brandAccent else Color.Black.copy(alpha = 0.5f)
        Surface(shape = RoundedCornerShape(10.dp), color = bg, modifier = Modifier.clickable(onClick = SwitchQualityAction(q, exoPlayer, userPickedRes, selectedRes))) {
            QualityLabel(q = q, isSelected = selected).invoke()
        }
    }
}
