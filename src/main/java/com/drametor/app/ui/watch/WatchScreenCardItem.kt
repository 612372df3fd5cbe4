package com.drametor.app.ui.watch

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The MutableState holders themselves go to ShareMovieAction rather than their values, so a tap sees
 * the series, season and episode current at that moment, not at composition.
 */
internal class WatchScreenCardItem(val resolvedTitle: String, val dp: String, val sid: String, val context: Context, val title: String, val isSeries: MutableState<Boolean>, val currentSeason: MutableState<String>, val currentEpisode: MutableState<String>) {
  @Composable
  public operator fun LazyItemScope.invoke() {
    // The whole rounded Surface is the click target; its content is a shared lambda that captures
    // none of this card's fields.
    Surface(modifier = Modifier.clickable(onClick = ShareMovieAction(resolvedTitle, dp, sid, context, title, isSeries, currentSeason, currentEpisode)), shape = RoundedCornerShape(18.dp), color = Color(0xFF242426)) { Text(text = "Share", modifier = Modifier.padding(horizontal = 26.dp, vertical = 13.dp)) }
  }
}
