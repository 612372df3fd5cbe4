/*
 * Lists premium plans as full-width cards that can be tapped, and highlights the one whose id
 * matches a selected-id state owned by the caller. SubscriptionPlansItem goes through the plans in
 * order, compares each id with selectedPlanId and styles that card. A tap writes the plan's id
 * back to the state, which recomposes the list so the old card loses its highlight.
 * PlanCardContent draws the body of each card. A non-null tag switches that body to the accented
 * "most popular" styling.
 */
package com.drametor.app.ui.subscription

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drametor.app.data.model.PremiumPlan
import com.drametor.app.data.model.PremiumPlansResponse
import com.drametor.app.ui.theme.brandAccent

@Composable
fun SubscriptionPlansItem(
    data: PremiumPlansResponse,
    selectedPlanId: MutableState<String>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Cards appear in the order of data.plans, and an empty list draws an empty column.
        for (plan in data.plans) {
            // If no plan matches the stored id, no card is highlighted. If two plans share an id,
            // both are highlighted together.
            val isSelected = selectedPlanId.value == plan.id
            val containerColor = if (isSelected) Color(0xFF162030) else Color(0xFF0F1520)
            val shape = RoundedCornerShape(14.dp)
            // A selected card gets a thicker border in the accent color, while other cards get a
            // faint white outline at 8% alpha.
            val border = BorderStroke(
                if (isSelected) 1.5.dp else 1.dp,
                if (isSelected) brandAccent else Color.White.copy(alpha = 0.08f)
            )

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selectedPlanId.value = plan.id },
                shape = shape,
                color = containerColor,
                border = border
            ) {
                PlanCardContent(isSelected, plan)
            }
        }
    }
}

/** One plan card's body: the label (starred when the plan carries a tag), a subtitle, the price and the length. */
@Composable
private fun PlanCardContent(isSelected: Boolean, plan: PremiumPlan) {
    // Any non-null tag marks the plan as recommended, even an empty one. The tag's own text is
    // never shown.
    val recommended = plan.tag != null
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label column all the width left over after the price column.
        Column(modifier = Modifier.weight(1f)) {
            // For example, a plan labelled "Monthly" with a tag is shown as "⭐ MONTHLY (MOST
            // POPULAR)".
            Text(
                text = if (recommended) "⭐ ${plan.label.uppercase()} (MOST POPULAR)" else plan.label,
                color = if (recommended) Color(0xFF38BDF8) else Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Text(
                text = "Unlimited HD movies & series cabinet",
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = plan.priceDisplay,
                color = if (recommended) Color(0xFF38BDF8) else Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // With days=30 the card shows "30 days" under the price. With zero or fewer days, only
            // the price is shown.
            if (plan.days > 0) {
                Text(
                    text = "${plan.days} days",
                    color = Color(0xFF94A3B8),
                    fontSize = 10.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
    }
}
