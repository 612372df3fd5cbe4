/*
 * Shows the label "Cancel" in a fixed color, and can be called only with a RowScope receiver.
 */
package com.drametor.app.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.SubscriptionCancelText() {
    Text("Cancel", color = Color(0xFF94A3B8))
}
