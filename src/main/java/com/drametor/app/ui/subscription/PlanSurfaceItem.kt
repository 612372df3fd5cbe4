package com.drametor.app.ui.subscription

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drametor.app.data.model.PremiumPlansResponse

/**
 * Full-width rounded card for the plan data. The body is drawn by planSurfaceContent, so this
 * function only sets the card's fill, shape and border.
 */
@Composable
internal fun LazyItemScope.PlanSurfaceItem(
    data: PremiumPlansResponse,
) {
    // White at 6% alpha gives a faint outline against the dark fill.
    val borderColor = Color.White.copy(alpha = 0.06f)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF0D121B),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, borderColor),
        content = { planSurfaceContent(data) },
    )
}
