/*
 * Renders a "-10s" button that calls seekBy with the player, the duration and position states, and
 * an offset of -10,000 ms.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

internal class SeekBackItemContent(
    private val exoPlayer: ExoPlayer,
    private val durMs: MutableLongState,
    private val posMs: MutableLongState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The state objects are captured rather than their values, so each click hands seekBy
        // whatever they hold at that moment.
        Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF242426), modifier = Modifier.clickable { seekBy(exoPlayer, durMs, posMs, -10_000L) }) {
            Text(text = "-10s", color = Color.White)
        }
    }
}
