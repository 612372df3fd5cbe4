/*
 * Builds the membership card shown in the profile list from two observable states held by
 * SubscriptionItem. Whether the user is VIP drives the crown tint, the title, the subtitle and the
 * status badge. The expiry text only matters in the VIP state. Taps on the whole card go through
 * OpenSubscriptionAction, which wraps the supplied callback.
 */
package com.drametor.app.ui.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drametor.app.ui.components.CrownIcon
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandTextSecondary
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * Membership card item of the profile list. Renders a gradient-bordered
 * surface with either the VIP member state (amber palette + "Alta VIP
 * Member" label) or the discovery state ("Alta VIP Membership" + pitch
 * text). Either way, tapping the row calls [onOpenSubscription].
 */
internal class SubscriptionItem(
    private val onOpenSubscription: () -> Unit,
    private val isVipState: MutableState<Boolean>,
    private val vipExpiryText: MutableState<String?>,
) {
    /**
     * The operator lets an instance be called like a composable. Because it reads isVipState.value
     * and vipExpiryText.value during composition, a change to either state recomposes the card.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The amber gradient is used only for the outer border, so non-VIP users see it too.
        val vipGradient = Brush.linearGradient(
            colors = listOf(Color(0xFFF59E0B), Color(0xFFD97706), Color(0xFFB45309))
        )
        // The card surface carries the click modifier, so a tap anywhere in it, including the
        // badge, opens the subscription.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = OpenSubscriptionAction(onOpenSubscription)),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFF131C28),
            border = BorderStroke(1.dp, vipGradient)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                CrownIcon(
                    tint = if (isVipState.value) Color(0xFFF59E0B) else brandAccent,
                    modifier = Modifier.size(26.dp)
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the width left after the icon and spacer, which
                // pushes the badge to the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = if (isVipState.value) "Alta VIP Member" else "Alta VIP Membership",
                        color = if (isVipState.value) Color(0xFFF59E0B) else Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = outfitFontFamily
                    )
                    Spacer(Modifier.height(2.dp))
                    // The elvis operator binds inside the VIP branch. A VIP with a null expiry
                    // text sees the "All series…" fallback, while a non-VIP always sees the
                    // "Unlock…" pitch whatever the expiry state holds.
                    Text(
                        text = if (isVipState.value) vipExpiryText.value
                               ?: "All series, 4K streams & downloads unlocked"
                               else "Unlock all episodes, 4K quality & downloads",
                        color = brandTextSecondary,
                        fontSize = 11.sp,
                        fontFamily = outfitFontFamily
                    )
                }
                // For a VIP, the badge gets a translucent green fill (20% alpha) with a 40% green
                // outline. Otherwise it gets a solid accent fill and no outline.
                val badgeColor = if (isVipState.value) {
                    Color(0xFF10B981).copy(alpha = 0.2f)
                } else {
                    brandAccent
                }
                val badgeBorder = if (isVipState.value) {
                    BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.4f))
                } else {
                    null
                }
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = badgeColor,
                    border = badgeBorder
                ) {
                    // VipStatusLabel receives the MutableState itself rather than its current
                    // value.
                    VipStatusLabel(isVipState)()
                }
            }
        }
    }
}
