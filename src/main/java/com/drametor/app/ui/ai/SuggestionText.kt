/*
 * Draws a suggestion's label as small, medium-weight text in outfitFontFamily, padded inside its
 * chip.
 */
package com.drametor.app.ui.ai

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
internal fun SuggestionText(suggestion: String) {
    // The padding sits on the Text itself, so the enclosing Surface, and with it the tap area,
    // grows by that padding.
    Text(
        text = suggestion,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = Color(0xFFE2E8F0),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = outfitFontFamily,
    )
}
