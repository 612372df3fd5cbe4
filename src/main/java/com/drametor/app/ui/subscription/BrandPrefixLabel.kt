/*
 * Shows the prefix in the brand accent colour, bold at 13sp, followed by one space so that
 * neighbouring text does not touch it.
 */
package com.drametor.app.ui.subscription

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.drametor.app.ui.theme.brandAccent

internal class BrandPrefixLabel(private val prefix: String) {
  @Composable
  fun invoke() {
    val label = "$prefix "
    Text(text = label, color = brandAccent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
  }
}
