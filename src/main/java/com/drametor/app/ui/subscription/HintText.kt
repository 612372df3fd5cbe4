/*
 * Renders a hint string as plain 13sp slate-gray text, with no layout or other styling.
 */
package com.drametor.app.ui.subscription

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class HintText(private val hint: String) {
  @Composable
  fun invoke() {
    Text(text = hint, color = Color(0xFF64748B), fontSize = 13.sp)
  }
}
