/*
 * Draws a quality's resolution as a bold 10sp label with an appended P, e.g. res 1080 shows
 * "1080P".
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.model.Quality
import com.drametor.app.ui.theme.outfitFontFamily

internal class QualityLabel(
    private val q: Quality,
    private val isSelected: Boolean,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "${q.res}P",
            color = if (isSelected) Color.Black else Color(0xFFD4D4D4),
            fontSize = 10.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            fontFamily = outfitFontFamily,
        )
    }
}
