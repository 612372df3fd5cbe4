/*
 * Draws one quality option as a small bold label such as 720p, from the quality's resolution.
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

/**
 * The chip has no background or click handling of its own; sel only switches the text between
 * black and white.
 */
@Composable
internal fun QualityChip(q: Quality, sel: Boolean) {
    Text("${q.res}p", modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color      = if (sel) Color.Black else Color.White, fontSize  = 10.sp,
        fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
}
