/*
 * Draws the small grey badge text, "TV" when the shared isSeries state is true and "HD" otherwise,
 * and recomposes when that state changes.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
internal fun WatchScreenQualityLabel(
    isSeries: MutableState<Boolean>
) {
    // The label comes from isSeries alone, not from any stream quality.
    val quality = if (isSeries.value) "TV" else "HD"
    Text(
        text = quality, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
        color = Color(0xFFA3A3A3), fontSize = 9.sp, fontFamily = outfitFontFamily
    )
}
