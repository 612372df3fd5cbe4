/*
 * Tests the Shorts tab's feed, a single vertical list that holds the hero, the filter chips,
 * provider chips and rails, pick rails, genre rails and a paged grid of all shorts. The feed is
 * the node with both a scroll-to-index action and a vertical scroll range, which keeps it apart
 * from the horizontal rails. Grid order is read from geometry: firstGridRow scrolls to the grid
 * header and sorts the text nodes below it by position. Page loads show up as growth in the stub's
 * /shorts hit count. setUp empties the shorts cache so every launch fetches the feed again.
 */
package com.drametor.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.testing.StubServer
import com.drametor.app.ui.shorts.ShortsCache
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShortsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        StubServer.use()
        ShortsCache.cachedItems = emptyList()
    }

    @After
    fun tearDown() = scenario.close()

    private fun exists(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openShorts() {
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        compose.onNodeWithText("Shorts").performClick()
        // Either the grid header or the hero title counts as loaded.
        compose.waitUntil(10_000) { exists("All Shorts") || exists("The Contract Bride") }
    }

    private val vertical = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    private val horizontal = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
    private fun feed() = compose.onNode(hasScrollToIndexAction() and vertical)
    private fun hits(path: String) = StubServer.state().getJSONObject("hits").optInt(path)

    /** The titles of the grid's first row (page 1: hero, filter, providers, 3 provider rails, 3 picks, 8 genre rails, header). */
    private fun firstGridRow(): List<String> {
        // By the count in the doc above, sections 0 to 16 come first, so index 17 is the "All
        // Shorts" header.
        feed().performScrollToIndex(17)
        val header = compose.onNodeWithText("All Shorts").fetchSemanticsNode().boundsInRoot
        // The unmerged tree gives each text its own bounds. Only texts whose top lies below the
        // header's bottom are grid cards.
        return compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top > header.bottom }
            .map { it.boundsInRoot to it.config[SemanticsProperties.Text].joinToString() }
            .filter { !it.second.endsWith(" EP") }
            .sortedWith(compareBy({ it.first.top }, { it.first.left })).take(3).map { it.second }
    }

    @Test
    fun feedShowsHeroRailsGenreRailsAndGridAndPagesAtTheEnd() {
        openShorts()
        compose.waitUntil(10_000) { exists("The Contract Bride") }
        for (title in listOf("New Arrivals", "Top Searches", "Most Episodes", "Werewolf", "All Shorts")) {
            // performScrollToNode throws when no node has the text, so each section's title must
            // be present.
            feed().performScrollToNode(hasText(title))
        }
        val before = hits("/shorts")
        // Index 21 is near the end of page 1 and should trigger the next request, seen as a rise
        // in the hit count.
        feed().performScrollToIndex(21)
        compose.waitUntil(10_000) { hits("/shorts") > before }
        // Page 2 joins the grid.
        compose.waitUntil(10_000) { runCatching { feed().performScrollToNode(hasText("The Golden Empress Rises")) }.isSuccess }
    }

    @Test
    fun chipsReorderTheGridAndAProviderChipShowsItsRailPagingByQuery() {
        openShorts()
        compose.waitUntil(10_000) { exists("The Contract Bride") }
        // Grid order on first load, before any chip is tapped.
        assertEquals(listOf("The Hidden Billionaire", "The Crimson Empress", "The Golden Billionaire"), firstGridRow())
        // Near the grid the second page joins; the chips order both pages.
        compose.waitUntil(10_000) { hits("/shorts") >= 2 && exists("The Golden Empress Rises") }
        // Index 1 is the filter-chip row.
        feed().performScrollToIndex(1)
        compose.onNodeWithText("Hottest").performClick()
        // After Hottest, titles from page 2 lead the row, so the sort covers both loaded pages.
        assertEquals(listOf("The Golden Empress Rises", "The Silent Doctor Rises", "The Royal Heiress Rises"), firstGridRow())
        feed().performScrollToIndex(1)
        compose.onNodeWithText("All").performClick()
        assertEquals(listOf("The Contract Bride", "The Secret Bodyguard", "The Reborn Alpha"), firstGridRow())

        feed().performScrollToIndex(2)
        // Index 2 is the provider-chip row. The first node with the chip's text is the chip
        // itself.
        compose.onAllNodesWithText("DramaLoop").onFirst().performClick()
        // The picked provider's rail comes first; its first query (romance) is followed by the next (revenge).
        val railMatcher = hasScrollToIndexAction() and horizontal and hasAnyDescendant(hasText("dramaloop"))
        val rail = compose.onNode(railMatcher)
        // The first title comes from the rail's first query and the second from the next query, so
        // the rail must load both. runCatching retries until each title is there.
        compose.waitUntil(10_000) { runCatching { rail.performScrollToNode(hasText("The Secret Heiress Rises")) }.isSuccess }
        compose.waitUntil(10_000) { runCatching { rail.performScrollToNode(hasText("The Secret Bodyguard")) }.isSuccess }
        // A provider item opens the feed's entry for its url.
        compose.onNode(hasText("The Secret Bodyguard") and hasAnyAncestor(railMatcher)).performClick()
        assertOpenAt("The Secret Bodyguard")
    }

    @Test
    fun headerTabsGoHomeOrSearchTheirName() {
        openShorts()
        compose.onNodeWithText("Channel").performClick()
        // Channel leaves the feed (its header disappears) for the screen where Movies shows.
        compose.waitForIdle()
        compose.onNodeWithText("ShortTV").assertDoesNotExist()
        compose.onNodeWithText("Movies").assertExists()

        compose.onNodeWithText("Shorts").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("CEO").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("ShortTV").assertDoesNotExist()
        // A genre tab opens search with its name in lower case as the query.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction() and hasText("ceo")).assertExists()
    }

    /**
     * The feed header being gone and the title being shown means the player is open. Back must
     * return to the feed.
     */
    private fun assertOpenAt(title: String) {
        compose.waitForIdle()
        compose.onNodeWithText("ShortTV").assertDoesNotExist()
        compose.onNodeWithText(title).assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        compose.onNodeWithText("ShortTV").assertExists()
    }

    @Test
    fun tappingAShortOpensThePlayerAtIt() {
        openShorts()
        compose.waitUntil(10_000) { exists("The Contract Bride") }
        // Hero slide, then the first card of New Arrivals, then a grid card.
        compose.onAllNodesWithText("The Contract Bride").onFirst().performClick()
        assertOpenAt("The Contract Bride")
        // Index 6 is the first pick rail in the section count above.
        feed().performScrollToIndex(6)
        compose.onAllNodesWithText("The Hidden Billionaire").onFirst().performClick()
        assertOpenAt("The Hidden Billionaire")
        // Called only to scroll the grid into view; its result is not used.
        firstGridRow()
        compose.onAllNodesWithText("The Golden Billionaire").onFirst().performClick()
        assertOpenAt("The Golden Billionaire")
    }
}
