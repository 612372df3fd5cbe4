/*
 * Renders a playback-speed chip that shows the current rate. The chip takes the accent colour
 * whenever the rate is not exactly 1.0. A click advances to the next rate in a fixed cycle through
 * changeSpeed.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

internal class SpeedItemContent(
    private val playbackSpeed: MutableState<Float>,
    private val exoPlayer: ExoPlayer,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val isSpeedActive = playbackSpeed.value != 1.0f
        val speedBg = if (isSpeedActive) brandAccent else Color.Black.copy(alpha = 0.5f)
        Surface(shape = RoundedCornerShape(10.dp), color = speedBg, modifier = Modifier.clickable {
            // Cycle through 1x → 1.25x → 1.5x → 2x → 1x
            val speeds = listOf(1.0f, 1.25f, 1.5f, 2.0f)
            // Matching within 0.01 tolerates float error; a rate not in the list yields -1, so the
            // next index is 0 and the speed resets to 1x.
            val curIdx = speeds.indexOfFirst { Math.abs(it - playbackSpeed.value) < 0.01f }
            // Modulo wraps the last entry to the first, e.g. 2.0 at index 3 gives (3 + 1) % 4 = 0,
            // which is 1x.
            val nextSpeed = speeds[(curIdx + 1) % speeds.size]
            changeSpeed(exoPlayer, playbackSpeed, nextSpeed)
        }) {
            // The text uses Float's string form, so 1.0 shows as "1.0x" and 1.25 as "1.25x".
            Text(
                text = "${playbackSpeed.value}x",
                color = if (isSpeedActive) Color.Black else Color.White,
                fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
                fontFamily = outfitFontFamily,
            )
        }
    }
}
