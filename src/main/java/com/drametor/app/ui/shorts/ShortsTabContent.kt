/*
 * Draws one label in a horizontal tab row. The ShortTV tab is styled as active, with larger bold
 * white text and an accent underline, while the others are grey. Tapping ShortTV does nothing;
 * tapping Channel calls onGoHome, and any other tab passes its lowercased name to onSearchSubmit.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
internal fun LazyItemScope.ShortsTabContent(
    items: List<String>,
    index: Int,
    onGoHome: () -> Unit,
    onSearchSubmit: (String) -> Unit
) {
    // index must lie within items or the lookup throws.
    val tab = items[index]
    val tabIsActive = tab == "ShortTV"
    // Remembered so the same interaction source is kept across recompositions of this item.
    val shortsInteractionSource = remember { MutableInteractionSource() }
    val shortsOnTabClick = {
        if (tab != "ShortTV") {
            // Example: tapping a tab named "Movies" submits "movies".
            if (tab == "Channel") onGoHome() else onSearchSubmit(tab.lowercase())
        }
        Unit
    }
    // indication is null, so no ripple is drawn when the column is tapped.
    Column(
        modifier = Modifier.clickable(
            onClick = shortsOnTabClick,
            interactionSource = shortsInteractionSource,
            indication = null
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            tab,
            color = if (tabIsActive) Color.White else Color(0xFF9CA3AF),
            fontSize = if (tabIsActive) 14.sp else 12.sp,
            fontWeight = if (tabIsActive) FontWeight.Bold else FontWeight.Medium,
            fontFamily = outfitFontFamily
        )
        Spacer(Modifier.height(4.dp))
        // The underline box is always laid out at 16 by 2 dp and is only transparent when
        // inactive, so every tab keeps the same gap and underline space below its label.
        Box(
            Modifier
                .width(16.dp)
                .height(2.dp)
                .background(if (tabIsActive) brandAccent else Color.Transparent, RoundedCornerShape(1.dp))
        )
    }
}
