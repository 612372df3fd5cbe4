/*
 * Renders one plans response as a dark, rounded card that lists the country and the features the
 * plans include. PlanSurfaceItem supplies the bordered Surface and passes a body lambda that calls
 * planSurfaceContent, which lays out a padded column.
 */
package com.drametor.app.ui.subscription

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.model.PremiumPlansResponse

@Composable
internal fun LazyItemScope.PlanSurfaceItem(
    data: PremiumPlansResponse,
) {
    // A white outline at 6% opacity gives only a faint edge against the dark card color.
    val borderColor = Color.White.copy(alpha = 0.06f)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF0D121B),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, borderColor),
        content = { planSurfaceContent(data) },
    )
}

/** The card's body: the country's flag and name, then what the plans include. */
@Composable
private fun planSurfaceContent(data: PremiumPlansResponse) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${data.flag} ${data.countryName}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Each feature becomes its own check-marked line, in list order; an empty features list
        // leaves only the header.
        data.features.forEach { Text("✓ $it", color = Color(0xFF94A3B8), fontSize = 12.sp) }
    }
}
