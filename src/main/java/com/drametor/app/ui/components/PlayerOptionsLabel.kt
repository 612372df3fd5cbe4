/*
 * Composable text for one player option, styled by whether that option is the selected one.
 */
package com.drametor.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily

internal class PlayerOptionsLabel(
    private val sel: Boolean,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        // Selected text is bold and black; unselected is medium weight and white at 85% opacity,
        // with 16dp horizontal and 9dp vertical padding in both cases.
        Text(
            text = label, fontSize = 12.sp,
            fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
            color = if (sel) Color.Black else Color.White.copy(0.85f),
            fontFamily = outfitFontFamily,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
        )
    }
}
