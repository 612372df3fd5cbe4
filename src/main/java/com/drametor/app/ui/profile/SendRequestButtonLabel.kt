/*
 * Renders the bold button label. While the shared submitting flag is true it shows "Sending…", so
 * it follows the progress set by SendRequestClickHandler.
 */
package com.drametor.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
fun RowScope.SendRequestButtonLabel(reqSubmitting: MutableState<Boolean>) {
    Text(
        text = if (reqSubmitting.value) "Sending…" else "Send Request",
        fontWeight = FontWeight.Bold,
        fontFamily = outfitFontFamily,
    )
}
