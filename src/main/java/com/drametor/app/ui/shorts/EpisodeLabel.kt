/*
 * Shows a small bold white "EP n" badge for the current episode, and recomposes whenever the
 * shared episode counter changes.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily

internal class EpisodeLabel(
    private val currentEp: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Reading intValue inside composition subscribes this label to the state, so currentEp = 3
        // renders "EP 3" and moving it to 4 redraws the text as "EP 4".
        Text(
            text = "EP ${currentEp.intValue}",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFontFamily
        )
    }
}
