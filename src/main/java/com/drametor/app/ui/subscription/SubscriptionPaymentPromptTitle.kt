/*
 * Shows the bold white heading "Payment Prompt Sent!" in outfitFontFamily, with no size, padding
 * or other modifiers.
 */
package com.drametor.app.ui.subscription

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.drametor.app.ui.theme.outfitFontFamily

@Composable
internal fun SubscriptionPaymentPromptTitle() {
    Text("Payment Prompt Sent!", color = Color.White, fontFamily = outfitFontFamily, fontWeight = FontWeight.Bold)
}
