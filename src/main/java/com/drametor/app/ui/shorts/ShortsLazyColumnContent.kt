/*
 * Fills a LazyColumn by appending sections in a fixed order: a hero carousel, the filter and PD
 * rows, one entry per ordered PD id, three optional rails, one entry per genre rail, a
 * three-column grid and a loading indicator. Each list is used as given, with no sorting or
 * deduplication here. The same items and activeIndex state holders go to the carousel, ordered
 * entries, rails, genre entries and grid rows, while filter and selectedPd go only to their own
 * rows.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.drametor.app.data.model.MovieItem

import kotlin.Pair

/** Builds the LazyColumn content of the shorts browse screen. */
internal class ShortsLazyColumnContent(
    private val pool: List<MovieItem>,
    private val orderedPdIds: List<String>,
    private val railNew: List<MovieItem>,
    private val railTop: List<MovieItem>,
    private val railEps: List<MovieItem>,
    private val genreRails: List<Pair<String, List<MovieItem>>>,
    private val gridItems: List<MovieItem>,
    private val items: MutableState<List<MovieItem>>,
    private val activeIndex: MutableState<Int>,
    private val filter: MutableState<String>,
    private val selectedPd: MutableState<String>,
    private val pdLabel: (String) -> String,
    private val loadingMore: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Each item or items call appends to the list, so the call order below is the on-screen order
     * from top to bottom.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        with(lazyColumn) {
                // Hero slides: the first six pool entries that have a poster
                val heroSlides = pool.filter { it.poster.isNotBlank() }.take(6)
                // With no poster in the pool the carousel is left out entirely, not shown empty.
                if (heroSlides.isNotEmpty()) {
                    item { with(HeroCarouselItem(heroSlides, items, activeIndex)) { invoke() } }
                }
                // The filter and PD rows are emitted every time, even when all the content lists
                // are empty.
                item { with(FilterRowItem(filter)) { invoke() } }
                item { PdRowItem(selectedPd) }
                // Each id is its own key ("pd-" + id), so orderedPdIds must hold no duplicates;
                // LazyColumn rejects repeated keys.
                items(
                    count = orderedPdIds.size,
                    key = { index -> PdKey(orderedPdIds[index]) },
                ) { index ->
                    with(ShortsOrderedItem(orderedPdIds, pdLabel, items, activeIndex)) { invoke(index) }
                }
                // Each rail appears only when it has entries, so an empty rail leaves no header or
                // gap.
                if (railNew.isNotEmpty()) {
                    item { NewArrivalsRail(railNew, items, activeIndex) }
                }
                if (railTop.isNotEmpty()) {
                    item { TopSearchesRail(railTop, items, activeIndex) }
                }
                if (railEps.isNotEmpty()) {
                    item { MostEpisodesRail(railEps, items, activeIndex) }
                }
                // Rails are keyed by genre name ("g-" + name), so two rails with the same name would
                // collide.
                items(
                    count = genreRails.size,
                    key = { index -> GroupKeyLabel(genreRails[index]) },
                ) { index ->
                    with(ShortsGenreItem(genreRails, items, activeIndex)) { invoke(index) }
                }
                // The grid header is emitted only together with at least one grid row.
                if (gridItems.isNotEmpty()) {
                    item { ShortsGridHeader() }
                    // chunked(3) makes rows of three and a shorter last row, so seven items give
                    // rows of 3, 3 and 1.
                    val rows = gridItems.chunked(3)
                    // Grid rows carry no key, so they are tracked by position alone.
                    items(rows.size) { gridRowIndex -> with(GridRowItemContent(rows, items, activeIndex)) { invoke(gridRowIndex) } }
                }
                // The indicator is always the last item and appears only while loadingMore holds
                // true.
                if (loadingMore.value) {
                    item { ShortsLoadingIndicator() }
                }
        }
    }
}
