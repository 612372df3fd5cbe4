/*
 * Draws one selectable filter chip in a lazy list. The item at the given index supplies an id and
 * a label, and tapping the chip writes that id into the shared selection state. Every chip reads
 * that same MutableState, so one tap recomposes the chips and only the one whose id matches shows
 * as active.
 */
package com.drametor.app.ui.novels

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

internal class FilterChipItem(
    private val items: List<Pair<String, String>>,
    private val selectedFilterState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The pair is read as id first, then label; index must lie within items.
        val (id, label) = items[index]
        val isActive = selectedFilterState.value == id
        val backgroundColor = if (isActive) brandAccent else Color(0xFF121B26)
        val textColor = if (isActive) Color.Black else Color.White

        // Keying remember on id reuses one click handler across recompositions; inactive chips get
        // a faint border in place of the accent fill.
        Surface(
            modifier = Modifier.clickable(onClick = remember(id) { { selectedFilterState.value = id } }),
            shape = RoundedCornerShape(12.dp),
            color = backgroundColor,
            border = if (isActive) null else BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
        ) {
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                color = textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily
            )
        }
    }
}
