/*
 * Renders the offline-downloads stat tile: an accent download icon, a bold count line and a small
 * caption, laid out like the other profile stat tiles. It takes a plain Int rather than state, so
 * it recomposes only when its caller passes a different count.
 */
package com.drametor.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.components.DownloadIcon
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandTextSecondary
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
internal fun ProfileOfflineStat(offlineCount: Int) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        DownloadIcon(brandAccent, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.height(6.dp))
        // The count is shown exactly as given; for example, offlineCount = 4 renders "4 Offline",
        // and zero renders "0 Offline".
        Text(
            text = "$offlineCount Offline",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFontFamily
        )
        // The caption is fixed text in smaller secondary-colored type beneath the count.
        Text(
            text = "Downloads",
            color = brandTextSecondary,
            fontSize = 11.sp,
            fontFamily = outfitFontFamily
        )
    }
}
