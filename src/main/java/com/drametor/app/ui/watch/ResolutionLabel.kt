/*
 * Draws the currently selected resolution as a small, padded text badge, updating whenever the
 * shared selectedRes state changes.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * Small "1080P"-style label showing the selected resolution, in bold
 * white Outfit at 10sp.
 */
@Composable
internal fun ResolutionLabel(selectedRes: MutableState<Int>) {
    // Reading .value during composition subscribes this label to selectedRes, so setting it
    // elsewhere to 720 redraws the text as "720P".
    val resolution = selectedRes.value
    Text(
        text = "${resolution}P",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = outfitFontFamily,
    )
}
