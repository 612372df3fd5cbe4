/*
 * Draws the send-and-verify button content with the same spinner-or-text switch as
 * CheckStatusLabel but a different caption, so two buttons given one flag show their spinners
 * together.
 */
package com.drametor.app.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class VerifyButtonLabel(
    private val verifyingPayment: MutableState<Boolean>,
) {
    // Button content: a spinner while the payment is being verified, otherwise the label.
    @Composable
    operator fun RowScope.invoke() {
        // The state object is captured rather than its value, so a write made after construction
        // still changes what this row draws.
        if (verifyingPayment.value) {
            CircularProgressIndicator(Modifier.size(16.dp), color = Color.Black, strokeWidth = 2.dp)
        } else {
            Text("I've Sent — Verify", color = Color.Black, fontWeight = FontWeight.Bold)
        }
    }
}
