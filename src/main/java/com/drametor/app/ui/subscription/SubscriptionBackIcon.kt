/*
 * Draws a white back arrow that flips in right-to-left layouts, with "Back" as its accessibility
 * description.
 */
package com.drametor.app.ui.subscription

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun SubscriptionBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
}
