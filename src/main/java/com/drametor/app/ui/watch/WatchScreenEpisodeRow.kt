/*
 * Adds one clickable episode chip per entry in epNums to a lazy list, styling each chip from the
 * shared episode, season and premium states. Tapping a chip writes its number, as text, into the
 * episode state. Recomposition then reads that value back to highlight the chip. Episode and
 * season are held as strings, so the code compares them through toString and toIntOrNull.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.brandAccent

internal class WatchScreenEpisodeRow(
    private val epNums: List<Int>,
    private val isPremiumUser: MutableState<Boolean>,
    private val currentEpisodeState: MutableState<String>,
    private val currentSeasonState: MutableState<String>
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Keys are the episode numbers themselves, so epNums must not contain duplicates, or the
        // lazy list rejects them.
        scope.items(
            count = epNums.size,
            key = { i: Int -> epNums[i] },
            contentType = { _: Int -> null },
        ) { i ->
            val epNum = epNums[i]
            val isCurrentEp = currentEpisodeState.value == epNum.toString()
            // A season string that is not a number gives null, so only the episode number can lock
            // the chip.
            val seasonInt = currentSeasonState.value.toIntOrNull()
            // Non-premium users only get season 1, episodes 1 and 2
            val isLocked = (seasonInt != null && seasonInt > 1 || epNum > 2) && !isPremiumUser.value
            val defaultColor = Color(0xFF20242E)
            val selectedColor = Color(0xFF0D3835)
            val roundedShape = RoundedCornerShape(6.dp)
            // The selected color is checked first, so a locked episode that is current still shows
            // as selected.
            val selectColor = if (isCurrentEp) selectedColor else if (isLocked) Color(0xFF161A22) else defaultColor
            val rowBorder = if (isCurrentEp) BorderStroke(1.dp, brandAccent.copy(alpha = 0.3f)) else null
            Surface(
                modifier = Modifier
                    .height(36.dp)
                    .clickable(
                        onClick = { currentEpisodeState.value = epNum.toString() }
                    ),
                shape = roundedShape,
                color = selectColor,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = rowBorder,
            ) {
                Text("E$epNum", Modifier.padding(horizontal = 10.dp, vertical = 8.dp), color = if (isLocked) Color(0xFF6B7280) else Color.White, fontSize = 11.sp)
            }
        }
    }
}
