/*
 * Draws one tab label of a lazy list from a list of key/label pairs, reading and writing a shared
 * MutableState that holds the active key. Each item compares its own key with that state, so a
 * change recomposes every label and only the matching one shows as active.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.brandAccent

/**
 * Per-tab label content. Tapping selects the tab; the active tab is shown
 * bold with an accent underline.
 */
internal class TabItemContent(
    private val items: List<Pair<String, String>>,
    private val activeTab: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items. The first element of the pair is the key matched
        // against activeTab, and the second is the visible text.
        val (key, label) = items[index]
        val isActive = activeTab.value == key
        // No ripple: clickable gets its own interaction source and a null indication.
        val clickInteraction = remember { MutableInteractionSource() }
        // The handler is remembered per key, so it is rebuilt only when this slot shows a
        // different tab.
        val onTabClick = remember(key) { TabSelectAction(key, activeTab) }
        Column(
            modifier = Modifier.clickable(
                interactionSource = clickInteraction,
                indication = null,
                onClick = onTabClick,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = label,
                color = if (isActive) Color.White else Color(0xFF9CA3AF),
                fontSize = 13.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
            )
            Spacer(Modifier.height(4.dp))
            // The underline box is always laid out and is only transparent when inactive, so every
            // label keeps the same height whichever tab is selected.
            Box(
                Modifier
                    .width(16.dp)
                    .height(2.dp)
                    .background(
                        if (isActive) brandAccent else Color.Transparent,
                        RoundedCornerShape(1.dp)
                    )
            )
        }
    }
}
