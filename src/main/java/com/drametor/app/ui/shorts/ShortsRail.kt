/*
 * Builds the pieces the shorts screen is drawn from: titled horizontal rails of poster cards, 3:4
 * grid cells, a full-width hero pager, provider chips, a grid header and a loading spinner. Rail
 * cards, grid cells and hero slides all draw their image through ShortPoster, and rail and grid
 * cards take their title from ShortTitle, so poster loading and the episode badge look alike in
 * each. A rail shows skeleton content while its list is empty and switches to per-index items once
 * shorts arrive. Taps are not handled here; each card calls the onOpen or onClick callback its
 * caller passes in.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.imgProxy
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandCard
import com.drametor.app.ui.theme.outfitFontFamily

// Skeleton colours: the card surface and the lighter band that runs across it.
internal val SkeletonSurface = Color(0xFF1B2230)
internal val SkeletonHighlight = Color(0xFF2A3344)

/** A titled row of short cards; four skeleton cards stand in while the list is empty. */
@Composable
internal fun ShortsRail(title: String, items: List<MovieItem>, onOpen: (MovieItem) -> Unit) {
    // Vertical padding here spaces stacked rails apart, and the title and cards share the same 14
    // dp side inset.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
        val padding = PaddingValues(horizontal = 14.dp)
        // An empty list draws skeleton content in place of cards, so the rail has visible cards
        // before the first feed page arrives.
        if (items.isEmpty()) {
            LazyRow(contentPadding = padding, horizontalArrangement = Arrangement.spacedBy(10.dp), content = ShortsRailSkeletonContent)
        } else {
            LazyRow(contentPadding = padding, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Key and content type are looked up per index through helper objects built over
                // items; whatever keys they give must be unique within the row, because LazyRow
                // rejects duplicate keys.
                items(items.size, key = ShortsRailKeyAt(ShortsRailKey, items), contentType = ShortsRailContentTypeAt(items)) { i ->
                    ShortsRailItemContent(items, onOpen)(this, i)
                }
            }
        }
    }
}

/** 110 × 150 dp poster with the title under it, the size of the rail skeleton. */
@Composable
internal fun ShortsRailCard(short: MovieItem, onClick: () -> Unit) {
    // The fixed width on the whole column makes the title ellipsize at the poster's width, and the
    // tap area covers poster and title together.
    Column(Modifier.width(110.dp).clickable(onClick = onClick)) {
        // Clip follows the size, so the rounded corners cut the poster, its card background and
        // the episode badge alike.
        ShortPoster(short, Modifier.width(110.dp).height(150.dp).clip(RoundedCornerShape(14.dp)))
        Spacer(Modifier.height(6.dp))
        ShortTitle(short.title)
    }
}

/** A 3:4 grid cell; the row gives it its width. */
@Composable
internal fun ShortsGridCard(movie: MovieItem, onClick: () -> Unit, modifier: Modifier) {
    // Clickable is added after the caller's modifier, so the tap area matches the cell size the
    // caller sets.
    Column(modifier.clickable(onClick = onClick)) {
        ShortPoster(movie, Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(10.dp)))
        Spacer(Modifier.height(4.dp))
        ShortTitle(movie.title)
    }
}

/**
 * The box is filled with brandCard before any image, so a blank poster or one still loading shows
 * as a plain card tile; the image is cropped to fill whatever size the modifier gives.
 */
@Composable
private fun ShortPoster(short: MovieItem, modifier: Modifier) {
    Box(modifier.background(brandCard)) {
        // The poster path goes through imgProxy; when the result is blank no image request is made
        // and only the card colour shows.
        val poster = imgProxy(short.poster)
        if (poster.isNotBlank()) {
            AsyncImage(model = poster, contentDescription = short.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Episode count (bottom-left) when the feed reports one.
        if (short.totalEpisodes > 0) {
            // Surface takes shape then colour positionally here; for example totalEpisodes 60
            // shows "60 EP", while 0 or a negative count shows no badge.
            Surface(Modifier.align(Alignment.BottomStart).padding(4.dp), RoundedCornerShape(4.dp), Color.Black.copy(alpha = 0.7f)) {
                Text("${short.totalEpisodes} EP", Modifier.padding(horizontal = 4.dp, vertical = 2.dp), Color.White,
                    fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
            }
        }
    }
}

@Composable
private fun ShortTitle(title: String) {
    // Titles are cut to one line with an ellipsis, so cards in a row keep one height whatever
    // their title length.
    Text(title, color = Color(0xFFE5E7EB), fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = outfitFontFamily,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Full-width slides of the first posters; tapping a slide opens that short. */
@Composable
internal fun ShortsHeroCarousel(heroes: List<MovieItem>, onOpen: (MovieItem) -> Unit) {
    // The page count is read through a lambda on heroes.size, so the pager follows the list's
    // length; an empty list gives a pager with no pages.
    val pagerState = rememberPagerState { heroes.size }
    HorizontalPager(pagerState, Modifier.fillMaxWidth().height(220.dp), contentPadding = PaddingValues(horizontal = 14.dp), pageSpacing = 10.dp) { page ->
        val item = heroes[page]
        // Clip comes before clickable, so the press ripple stays inside the rounded corners;
        // openHero builds the tap handler for this slide's item.
        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)).clickable(onClick = openHero(onOpen, item))) {
            ShortPoster(item, Modifier.fillMaxSize())
            // The gradient is drawn between poster and title, darkening the lower part behind the
            // white title text.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)))))
            Text(item.title, Modifier.align(Alignment.BottomStart).padding(14.dp), Color.White, fontSize = 18.sp,
                fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A provider chip, drawn like the filter chips. */
@Composable
internal fun ProviderChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips get the accent fill, no border and black text; unselected ones get a dark
    // fill, a faint white border and light text.
    Surface(Modifier.clickable(onClick = onClick), RoundedCornerShape(12.dp), if (selected) brandAccent else Color(4280164908L),
        border = if (selected) null else BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))) {
        Text(label, Modifier.padding(horizontal = 14.dp, vertical = 6.dp), if (selected) Color.Black else Color(4293060848L),
            fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
    }
}

@Composable
internal fun ShortsGridHeader() {
    Text("All Shorts", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp))
}

@Composable
internal fun ShortsLoadingIndicator() {
    // Full width with centred content, so the spinner sits in the middle of a list row.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = brandAccent, strokeWidth = 3.dp)
    }
}
