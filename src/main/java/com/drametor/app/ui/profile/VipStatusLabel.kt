/*
 * Shows a short VIP badge text whose wording and color follow a shared Boolean state, so the badge
 * recomposes whenever that state changes.
 */
package com.drametor.app.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily

internal class VipStatusLabel(
    private val isVipState: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both the text and the color read isVipState.value in the same composition, so ACTIVE is
        // paired with green and Upgrade with black.
        Text(
                text = if (isVipState.value) "ACTIVE" else "Upgrade",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (isVipState.value) Color(0xFF10B981) else Color.Black,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFontFamily
        )
    }
}
