/*
 * Draws one row of three filter chips that read and write a single shared filter id. Each chip
 * compares the current id with its own to decide if it is active. A tap writes its id back into
 * the state, which recomposes the row so only the matching chip shows as active. If the state
 * holds an id outside these three, no chip is active.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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

// ── ShortsScreen ──────────────────────────────────────────────────────────────

internal class FilterRowItem(
    private val filterState: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Filter id to chip label
        val filters = listOf(
                "latest" to "Latest",
                "hottest" to "Hottest",
                "all" to "All"
            )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
            Arrangement.spacedBy(8.dp)
        ) {
            filters.forEach { (id, label) ->
                val isActive = (filterState.value == id)
                val chipBg = if (isActive) brandAccent else Color(4280164908L)
                val chipShape = RoundedCornerShape(12.dp)
                // Keying remember on id rebuilds the cached click lambda if the id at this
                // position changes, so a tap always writes this chip's own id.
                val chipModifier = Modifier.clickable(onClick = remember(id) { { filterState.value = id } })
                // Only inactive chips get a faint white outline; an active chip is set apart by
                // its accent fill alone.
                val border = if (!isActive) {
                    BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
                } else {
                    null
                }
                Surface(
                    chipModifier,
                    chipShape,
                    chipBg,
                    border = border
                ) {
                    Text(
                        label,
                        Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        if (isActive) Color.Black else Color(4293060848L),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = outfitFontFamily
                    )
                }
            }
        }
    }
}
