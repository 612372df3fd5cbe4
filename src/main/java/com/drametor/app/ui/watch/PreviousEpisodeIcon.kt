/*
 * Draws a 26 dp white skip-previous icon, dimmed to 30% alpha when hasPrev is false; it takes no
 * click handler.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PreviousEpisodeIcon(hasPrev: Boolean) {
    val imageVector = Icons.Filled.SkipPrevious
    val squareSize = 26.dp
    val modifier = Modifier.size(squareSize)
    val contentDescription = "Previous episode"
    // Only the tint follows hasPrev; the icon and content description stay the same when disabled.
    val tint = if (hasPrev) Color.White else Color.White.copy(alpha = 0.3f)
    Icon(imageVector, contentDescription, modifier, tint)
}
