/*
 * Draws a fixed-color button that, on tap, asks seekBy to move the player forward using the shared
 * duration and position states. The button holds no state of its own, and every shared value comes
 * in through the constructor.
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

// ══════════════════════════════════════════════════════════════════════════════
// Item content for the +10s button in a [LazyItemScope];
// a tap calls seekBy(exoPlayer, durMs, posMs, +10s)
// ══════════════════════════════════════════════════════════════════════════════
class SeekButtonItem(
    private val exoPlayer: ExoPlayer,
    private val durMsState: MutableLongState,
    private val posMsState: MutableLongState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The 10000L amount passed to seekBy is the offset shown as +10s on the label, and the
        // duration and position are passed as state objects, not as their current values.
        Surface(modifier = Modifier.clickable{ -> seekBy(exoPlayer, durMsState, posMsState, 10000L) }, shape = RoundedCornerShape(12.dp), color = Color(
                0xFF242426
            )) { Text(text = "+10s", color = Color.White) } }
}
