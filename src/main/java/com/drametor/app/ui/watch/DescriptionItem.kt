/*
 * Renders a description as a lazy-list item whose text is clamped to three lines with an ellipsis
 * until the shared showInfo flag is true. For descriptions longer than 120 characters, a tappable
 * label below the text flips that flag through ShowInfoToggle. Because maxLines reads the same
 * state, the text expands or collapses on the next recomposition.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * Description text item, with a "Read more" toggle for long descriptions.
 */
internal class DescriptionItem(
    private val desc: String,
    private val showInfo: MutableState<Boolean>
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called where such a receiver is in
     * scope, such as inside a lazy list's item block; the body itself uses no member of that
     * scope.
     */
    @Composable
    fun LazyItemScope.Item() {
            // ═══ Description Text ═══
            Column(
                modifier = Modifier.padding(start = 0.dp, top = 10.dp, end = 0.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Description
                Text(
                    text = desc,
                    color = Color(0xFFA3A3A3),
                    fontSize = 11.5.sp,
                    lineHeight = 17.sp,
                    fontFamily = outfitFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (showInfo.value) Int.MAX_VALUE else 3
                )
                // The test counts characters, not rendered lines: a 121-character description
                // shows the label, while a 120-character one does not, whatever its line count on
                // screen.
                if (desc.length > 120) {
                    // remember keeps one ShowInfoToggle instance across recompositions; since it
                    // wraps the same state, the label switches between "Read more..." and "Show
                    // less" as the flag flips.
                    Text(
                        text = if (showInfo.value) "Show less" else "Read more...",
                        modifier = Modifier.padding(top = 4.dp).clickable(onClick = remember { ShowInfoToggle(showInfo) }),
                        color = brandAccent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = outfitFontFamily
                    )
                }
            }

    }
}
