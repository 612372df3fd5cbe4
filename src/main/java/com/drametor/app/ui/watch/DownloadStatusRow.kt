/*
 * Shows a download icon and a short status label. The label is picked by a fixed precedence of the
 * status flags. When downloading, the progress comes from dlEntry.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.download.OfflineEntry
import com.drametor.app.ui.components.DownloadIcon
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

/**
 * dlEntry stays a State so its value is read, and observed, only in invoke.
 */
internal class DownloadStatusRow(val isDownloaded: Boolean, val isDownloading: Boolean, val isQueued: Boolean, val dlEntry: State<OfflineEntry?>) {
  @Composable
  public operator fun invoke() {
    Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // Icon and text share the same isDownloaded colour test, so they always match.
      DownloadIcon(if(isDownloaded) brandAccent else Color(0xFFE5E5E5), Modifier.size(14.dp))
      // Precedence is downloaded, downloading, queued, then idle, so "Offline" wins if both
      // isDownloaded and isDownloading are true. For example, a percent of 42 shows "42%", and a
      // null entry while downloading shows "0%".
      val label = if(isDownloaded) "Offline" else if(isDownloading) "${dlEntry.value?.percent ?: 0}%" else if(isQueued) "Queued" else "Download"
      Text(text = label, color = if(isDownloaded) brandAccent else Color(0xFFE5E5E5), fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = outfitFontFamily)
    }
  }
}
