/*
 * Renders a titled, full-width option menu where tapping a row passes that row's value to onPick,
 * and the row whose value equals selected gets a tint, an accent bold label and a check mark.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

/** A titled list of selectable options; the selected entry is highlighted and marked with a check. */
@Composable
internal fun PlayerMenuOptions(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onPick: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFontFamily,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        // Each pair is read as value then label: the label is shown, the value is compared and
        // passed back, so rows with duplicate values all appear selected.
        options.forEach { (value, label) ->
            val isSel = value == selected
            // Clickable and background come before padding, so the tap area and tint cover the
            // whole padded row.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { onPick(value) }
                    .background(if (isSel) brandAccent.copy(alpha = 0.12f) else Color.Transparent)
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f makes the label fill the leftover width, which pushes the check mark
                // to the row's right edge.
                Text(
                    text = label,
                    color = if (isSel) brandAccent else Color.White,
                    fontSize = 13.sp,
                    fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                    fontFamily = outfitFontFamily,
                    modifier = Modifier.weight(1f)
                )
                // The highlight moves only when the caller passes a new selected value after
                // onPick.
                if (isSel) Text(text = "✓", color = brandAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
