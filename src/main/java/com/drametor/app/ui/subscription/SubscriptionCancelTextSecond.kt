/*
 * Shows the same "Cancel" label in the same color as SubscriptionCancelText, also only with a
 * RowScope receiver.
 */
package com.drametor.app.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.SubscriptionCancelTextSecond() {
    Text("Cancel", color = Color(0xFF94A3B8))
}
