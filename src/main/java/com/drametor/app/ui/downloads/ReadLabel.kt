/*
 * Draws a fixed, bold, black "Read" caption in outfitFontFamily at 11 sp.
 */
package com.drametor.app.ui.downloads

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
fun ReadLabel() {
    // The 10 dp by 6 dp padding sits inside the Text, so any background a caller draws around this
    // label also covers that spacing.
    Text(
        text = "Read",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.Black,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = outfitFontFamily
    )
}
