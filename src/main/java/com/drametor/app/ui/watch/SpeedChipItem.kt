/*
 * Draws one chip for a single playback speed, highlighted when the shared speed state equals that
 * speed. A tap passes the player, the shared state and this chip's speed to changeSpeed, and any
 * change to that state recomposes the chip with new colors.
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

// ══════════════════════════════════════════════════════════════════════════════
// Item content for one speed chip in a [LazyItemScope];
// spd:Float param; a tap calls changeSpeed(exoPlayer, playbackSpeed, spd)
// ══════════════════════════════════════════════════════════════════════════════
class SpeedChipItem(
    private val spd: Float,
    private val playbackSpeedState: MutableState<Float>,
    private val exoPlayer: ExoPlayer,
) {
    /**
     * The selection test is exact Float equality, so a stored speed that differs only by rounding
     * leaves every chip unhighlighted.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) { val isSel = ((playbackSpeedState.value) == spd)
        Surface(modifier = Modifier.clickable{ -> changeSpeed(exoPlayer, playbackSpeedState, spd) }, shape = RoundedCornerShape(12.dp), color = if (isSel) {
                            (brandAccent)
                        } else {
                            Color(
                            0xFF242426
                            )
                        }) {
                            // Only 1.0f gets the short label 1x, and other values use Kotlin's
                            // Float text, so 1.5f reads 1.5x and 2.0f reads 2.0x.
                            val label = if (spd == (1.0f)) (("1x")) else (("${spd}x"))
                            // Text color switches on the same selection flag as the background.
                            val fg = if (isSel) {
                            (Color(
                            0xFF000000
                            ))
                        } else {
                            Color(
                            0xFFD4D4D4
                            )
                        }
                            Text(text = (label), modifier = Modifier.padding(horizontal = (8).dp, vertical = (5).dp), color = (fg), fontSize = (10).sp, fontWeight = FontWeight.Bold, fontFamily = (outfitFontFamily)) } }
}
