/*
 * Draws the heart icon for a short, coloured from a shared liked flag that the toggle action in
 * this package writes.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class LikeIcon(
    private val isLiked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Red when isLiked is true and white otherwise, so the 22dp heart repaints whenever the
        // flag flips.
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = "Like",
            modifier = Modifier.size(22.dp),
            tint = if (isLiked.value) Color.Red else Color.White
        )
    }
}
