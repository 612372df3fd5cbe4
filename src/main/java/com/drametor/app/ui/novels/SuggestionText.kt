/*
 * Renders one suggestion string as small semibold light-gray text with padding. The string is
 * fixed when the instance is built, so the composable invoke takes no arguments and each instance
 * draws exactly one suggestion.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily

internal class SuggestionText(private val sug: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = sug,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color(0xFFE2E8F0), fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfitFontFamily
        )
    }
}
