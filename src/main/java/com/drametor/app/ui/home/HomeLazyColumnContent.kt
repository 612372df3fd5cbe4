/*
 * Builds the home screen's vertical lazy list from discover data, watch history and a growing list
 * of extra movies. The class is itself a function over LazyListScope, and each call emits items in
 * one fixed order: hero, continue watching, discover and genre rows, extra movie rows of three,
 * then a spinner. Optional sections appear only when their list is non-empty, while the fourteen
 * discover sections are always emitted. The snapshot lists and loadingExtra are read
 * during the call, so the emitted items follow their current contents.
 */
package com.drametor.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drametor.app.data.local.HistoryItem
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.PosterCard

/**
 * Holds no state of its own; all mutable inputs are shared snapshot state owned by the caller.
 */
internal class HomeLazyColumnContent(
    private val heroPool: List<MovieItem>,
    private val continueWatching: SnapshotStateList<HistoryItem>,
    private val data: DiscoverResponse,
    private val extraMovies: SnapshotStateList<MovieItem>,
    private val onMovieClick: (MovieItem) -> Unit,
    private val loadingExtra: MutableState<Boolean>,
    private val onHistoryClick: (HistoryItem) -> Unit
) : Function1<LazyListScope, Unit> {
  /**
   * Items are added without keys, so the screen order is exactly the order of these calls and
   * positions are tracked by index.
   */
  public override fun invoke(listScope: LazyListScope) {
    if (heroPool.isNotEmpty()) {
      listScope.item(content = heroSection(heroPool, onMovieClick))
    }
    if (continueWatching.isNotEmpty()) {
      listScope.item(content = continueWatchingSection(continueWatching, onHistoryClick))
    }
    // These six rows are emitted whatever the data holds; any handling of empty lists is left to
    // each section.
    listScope.item(content = trendingSection(data, onMovieClick))
    listScope.item(content = hotSection(data, onMovieClick))
    listScope.item(content = recommendedSection(data, onMovieClick))
    listScope.item(content = seriesSection(data, onMovieClick))
    listScope.item(content = actionSection(data, onMovieClick))
    listScope.item(content = comedySection(data, onMovieClick))
    // The genre-specific rows are skipped entirely when their list is empty, so no header appears
    // without posters.
    if (data.anime.isNotEmpty()) {
      listScope.item(content = animeSection(data, onMovieClick))
    }
    if (data.comingSoon.isNotEmpty()) {
      listScope.item(content = comingSoonSection(data, onMovieClick))
    }
    if (data.korean.isNotEmpty()) {
      listScope.item(content = koreanSection(data, onMovieClick))
    }
    if (data.chinese.isNotEmpty()) {
      listScope.item(content = chineseSection(data, onMovieClick))
    }
    listScope.item(content = romanceSection(data, onMovieClick))
    listScope.item(content = horrorSection(data, onMovieClick))
    listScope.item(content = sciFiSection(data, onMovieClick))
    listScope.item(content = thrillerSection(data, onMovieClick))
    listScope.item(content = hollywoodSection(data, onMovieClick))
    listScope.item(content = moviesSection(data, onMovieClick))
    listScope.item(content = ugandawoodSection(data, onMovieClick))
    listScope.item(content = adultSection(data, onMovieClick))
    if (data.hentai.isNotEmpty()) {
      listScope.item(content = hentaiSection(data, onMovieClick))
    }
    if (extraMovies.isNotEmpty()) {
      listScope.item(content = extraMoviesHeader)
      // Extra movies are laid out three per row
      val rows: List<List<MovieItem>> = extraMovies.chunked(3)
      // Each chunk is one lazy item; for example, seven extra movies give rows of 3, 3 and 1, so
      // count is 3.
      listScope.items(
          count = rows.size,
          itemContent = extraMoviesRow(rows, onMovieClick)
      )
    }
    // The spinner goes after the last row while loading is true, even when no extra movies exist
    // yet.
    if (loadingExtra.value) {
      listScope.item(content = extraMoviesLoadingItem)
    }
  }
}

/**
 * The index comes from the count passed to items, so it always falls within rows.
 */
private fun extraMoviesRow(
    rows: List<List<MovieItem>>,
    onMovieClick: (MovieItem) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val rowMovies: List<MovieItem> = rows[index]
  Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    rowMovies.forEach { movie ->
      PosterCard(item = movie, width = 112.dp, height = 160.dp, modifier = Modifier.weight(1f), onClick = MovieClickAction(onMovieClick, movie))
    }
    // Fill the space of missing cards in a short last row
    val rem: Int = 3 - rowMovies.size
    if (rem > 0) {
      Spacer(modifier = Modifier.weight(rem.toFloat()))
    }
  }
}

/**
 * One shared lambda serves every loading item, since it captures nothing.
 */
private val extraMoviesLoadingItem: @Composable LazyItemScope.() -> Unit = {
  Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = Color.Red, modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
  }
}
