package com.drametor.app.ui.subscription

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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
        for (plan in data.plans) {
            // Selection matches by id, so plan ids must be unique: duplicates highlight together,
            // and an id outside the list highlights none.
            val isSelected = selectedPlanId.value == plan.id
            val containerColor = if (isSelected) Color(0xFF162030) else Color(0xFF0F1520)
            val shape = RoundedCornerShape(14.dp)
            // The selected card gets a thicker accent border, the others a faint white outline.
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
