/*
 * Shows the title row of the watch screen list, with 12dp of space above it. The resolved title
 * sits on the left and a clickable "Info ›" link on the right. Tapping the link only sets the
 * shared showInfo state to true, and nothing here sets it back to false.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
private fun LazyItemScope.WatchScreenInfoItem(
    resolvedTitle: String,
    showInfo: MutableState<Boolean>
) {
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width the link leaves. Long titles wrap to two lines
        // and then ellipsize instead of pushing the link off the row.
        Text(
            text = resolvedTitle,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold,
            fontFamily = outfitFontFamily, overflow = TextOverflow.Ellipsis, maxLines = 2
        )
        Text(
            text = "Info \u203A",
            modifier = Modifier.clickable { showInfo.value = true },
            color = Color(0xFFA3A3A3), fontSize = 12.sp, fontFamily = outfitFontFamily
        )
    }
}
