/*
 * Draws a 26 dp white skip-next icon, dimmed to 30% alpha when hasNext is false; it only shows
 * state and handles no clicks itself.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun NextEpisodeIcon(hasNext: Boolean) {
    val imageVector = Icons.Filled.SkipNext
    val squareSize = 26.dp
    val modifier = Modifier.size(squareSize)
    val contentDescription = "Next episode"
    // Only the tint shows the disabled state; the content description stays "Next episode".
    val tint = if (hasNext) Color.White else Color.White.copy(alpha = 0.3f)
    Icon(imageVector, contentDescription, modifier, tint)
}
