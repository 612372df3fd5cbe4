/*
 * Renders one metadata row on the watch screen from the current detail response. The row holds a
 * bordered quality badge, an optional star rating, pipe-separated info fragments and, for series,
 * the current season and episode tag. Every input is read through .value, so the row recomposes
 * whenever the caller changes the detail data, the series flag or the selected season and episode.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily

@Composable
internal fun LazyItemScope.WatchScreenDetailItem(
    detailData: MutableState<MovieDetailResponse?>,
    isSeries: MutableState<Boolean>,
    currentSeason: MutableState<String>,
    currentEpisode: MutableState<String>
) {
    val data = detailData.value
    // Builds the info fragments in display order, and listOfNotNull drops blank or absent fields.
    // Only the first comma-separated genre is kept, trimmed, so "Drama, Romance" becomes "Drama".
    // Series get a season count that is plural only above one: 1 gives "1 season" and 3 gives "3
    // seasons". For movies that entry is null.
    val infoParts = listOfNotNull(
        data?.year?.takeIf { it.isNotBlank() },
        data?.country?.takeIf { it.isNotBlank() },
        data?.genres?.split(",")?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() },
        if (isSeries.value) "${data?.seasons?.size ?: 0} season${if ((data?.seasons?.size ?: 0) > 1) "s" else ""}" else if (isSeries.value) "" else null
    )

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            shape = RoundedCornerShape(3.dp), color = Color.Transparent,
            border = BorderStroke(1.dp, Color(0xFF525252))
        ) { WatchScreenQualityLabel(isSeries) }
        val imdbRating = data?.rating ?: ""
        // A null rating becomes an empty string, so the star and the value appear only when the
        // response has a non-blank rating.
        if (imdbRating.isNotBlank()) {
            Spacer(Modifier.width(6.dp))
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = Color(0xFFFFBB00)
            )
            Spacer(Modifier.width(2.dp))
            Text(imdbRating, color = Color(0xFFFFBB00), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFontFamily)
        }
        // Each fragment gets a grey pipe with 6dp on both sides, so the first fragment is also set
        // apart from the badge or rating.
        infoParts.forEach { part ->
            Spacer(Modifier.width(6.dp)); Text("|", color = Color(0xFF525252), fontSize = 11.sp); Spacer(Modifier.width(6.dp))
            // take(14) cuts the text before layout, so "Science Fiction" shows as "Science
            // Fictio".
            Text(part.take(14), color = Color(0xFFA3A3A3), fontSize = 11.sp, fontFamily = outfitFontFamily, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        if (isSeries.value) {
            Spacer(Modifier.width(6.dp))
            // Season and episode strings are used as stored, so "2" and "5" render as "S2:E5".
            Text("S${currentSeason.value}:E${currentEpisode.value}", color = brandAccent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFontFamily)
        }
    }
}
