/*
 * Shows one payment option as a centered column: its name, plus a small accent badge under it when
 * the option has one. The isSel flag changes only how the name is drawn.
 */
package com.drametor.app.ui.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drametor.app.data.model.PaymentMethod
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
fun PaymentMethodContent(method: PaymentMethod, isSel: Boolean) {
    Column(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A selected name is white and bold, and an unselected one is muted grey at medium weight,
        // so the selected option stands out from its text alone.
        val nameColor = if (isSel) Color.White else Color(0xFF94A3B8)
        // The name is limited to one line, so a long name is cut off instead of wrapping and
        // making the tile taller.
        Text(
            method.name,
            color = nameColor,
            fontSize = 12.sp,
            fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
            fontFamily = outfitFontFamily,
            textAlign = TextAlign.Center,
            maxLines = 1
        )

        // A blank badge, meaning empty or only whitespace, skips both the spacer and the badge
        // text, so no gap is left under the name.
        if (method.badge.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                method.badge,
                color = brandAccent,
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfitFontFamily
            )
        }
    }
}
