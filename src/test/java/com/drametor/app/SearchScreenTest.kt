/*
 * Drives the search screen end to end under Robolectric against the stub server. Each test
 * launches MainActivity through a search deep link, types into the single text field, and waits
 * for result cards, which it finds by content description. Several checks read the stub's hit
 * counters to tell whether a request really went out, which separates cache hits, debounced
 * searches and the two suggestion sources. StubServer.use() runs before every test; the
 * error-state test then calls use(up = false) so its searches fail.
 */
package com.drametor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.testing.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StubServer.use()

    /**
     * Builds a VIEW intent for the search route and points it at MainActivity. q goes into the URI
     * unencoded, so the default "" opens the route with an empty query. The scenario is not kept,
     * and waitForIdle lets the first composition settle before typing.
     */
    private fun open(q: String = "") {
        val context: Context = ApplicationProvider.getApplicationContext()
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("drametor://search?q=$q")).setClass(context, MainActivity::class.java))
        compose.waitForIdle()
    }

    /**
     * The search box is the only node with a set-text action. A getter is used so each use finds
     * the node again after recomposition.
     */
    private val field get() = compose.onNode(hasSetTextAction())
    /**
     * Result cards are matched by content description, not text, so a suggestion row with the same
     * title does not count here.
     */
    private fun shown(title: String) = compose.onAllNodesWithContentDescription(title).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(title: String) = compose.waitUntil(30_000) { shown(title) }
    /**
     * Counts the requests the stub has logged for /mbsearch. optInt returns 0 until the first
     * request arrives.
     */
    private fun searchHits() = StubServer.state().getJSONObject("hits").optInt("/mbsearch")

    @Test
    fun typingShowsMatchesInThreeColumnsAndAStaleAnswerIsDropped() {
        open()
        field.performTextInput("st")
        waitFor("Hill Town Heist")
        // "st" matches Hollow Stair, Starforge Academy, Hill Town Heist, Signal Lost, …: three to a row.
        val first = listOf("Hollow Stair", "Starforge Academy", "Hill Town Heist")
            .map { compose.onNodeWithContentDescription(it).fetchSemanticsNode().boundsInRoot }
        // Equal tops, within half a pixel, put the three cards in one row, and the left-to-right
        // check gives their order.
        assertEquals(first[0].top, first[2].top, 0.5f)
        assertTrue(first[0].left < first[1].left && first[1].left < first[2].left)
        // Item index 3 is the fourth match. Its left edge matching the first card's puts it at the
        // start of row two, which makes a row three cards wide.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(3)
        assertEquals(first[0].left, compose.onNodeWithContentDescription("Signal Lost").fetchSemanticsNode().boundsInRoot.left, 0.5f)

        // Two searches at once: the first answer comes too late to replace the second's results.
        field.performTextReplacement("iron")
        // The IME action submits at once, so the "glass" replacement and submit follow before the
        // "iron" answer can arrive.
        field.performImeAction()
        field.performTextReplacement("glass")
        field.performImeAction()
        waitFor("Glass Comet")
        // At least three /mbsearch hits means "st", "iron" and "glass" have all reached the stub,
        // so the late "iron" answer has been sent by now.
        compose.waitUntil(30_000) { searchHits() >= 3 }
        // A short real-time pause plus idle gives a late "iron" response time to recompose before
        // the check that it was dropped.
        Thread.sleep(300)
        compose.waitForIdle()
        assertFalse(shown("Iron Harbor"))
    }

    @Test
    fun suggestionsShowWhileTypingAndATapSearchesIt() {
        open()
        field.performTextInput("ir")
        // Suggestions appear as text rows; the two-letter prefix alone is enough to produce one.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Paper Fox Spirits").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(30_000) { StubServer.state().getJSONObject("hits").has("/mbsearch/suggest") }
        // Both the REST suggest endpoint and the socket's suggest path must have been used while
        // typing.
        assertTrue(StubServer.state().getJSONObject("hits").has("/ws/suggest"))
        compose.onNodeWithText("Paper Fox Spirits").performClick()
        // Tapping a suggestion writes it into the field as the new query.
        field.assert(hasText("Paper Fox Spirits"))
        // The grid must switch to the tapped title with nothing left from the "ir" results.
        compose.waitUntil(30_000) { shown("Paper Fox Spirits") && !shown("Iron Harbor") }
    }

    @Test
    fun withRestSuggestionsFailingTheSocketStillSuggests() {
        // Makes /mbsearch/suggest return 500 for its next 50 requests, more than this typing
        // produces, so every REST suggestion call fails.
        StubServer.post("_stub/fail", """{"path": "/mbsearch/suggest", "status": 500, "times": 50}""")
        open()
        field.performTextInput("ir")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Paper Fox Spirits").fetchSemanticsNodes().isNotEmpty() }
        // The failed REST answer leaves the socket's suggestions in place.
        compose.waitUntil(30_000) { StubServer.state().getJSONObject("hits").has("/mbsearch/suggest") }
        // Gives the failed REST answer time to be handled before checking that the suggestion list
        // is still there.
        Thread.sleep(300)
        compose.waitForIdle()
        compose.onNodeWithText("Paper Fox Spirits").assertExists()
    }

    @Test
    fun scrollingLoadsTheNextPageClearEmptiesAndATapOpensTheTitle() {
        open()
        field.performTextInput("an")
        waitFor("Paper Lanterns")
        val grid = compose.onNode(hasScrollToIndexAction())
        // Index 19 is the last card of the first 20-item page. Reaching it triggers the next page.
        grid.performScrollToIndex(19)
        // "an" matches 24 titles, 20 to a page: Ember Crown is the 21st.
        compose.waitUntil(30_000) { runCatching { grid.performScrollToIndex(23) }.isSuccess && shown("Ember Crown") }

        compose.onNodeWithContentDescription("Clear").performClick()
        // After Clear the field shows only its "Search" placeholder, and the previous results are
        // gone.
        field.assert(hasText("Search"))
        assertFalse(shown("Ember Crown"))

        field.performTextInput("iron")
        waitFor("Iron Harbor")
        compose.onNodeWithContentDescription("Iron Harbor").performClick()
        // Opening a title moves to the watch screen, whose detail request carries that title's
        // sid. The wait ends once the stub has logged it.
        compose.waitUntil(30_000) { StubServer.lastQuery("/mbdetail")?.optString("sid") == "5100000000000007919" } // the watch screen loads its detail
    }

    @Test
    fun aDeepLinkRunsItsQueryAndARepeatComesFromTheCache() {
        open("iron")
        waitFor("Iron Harbor")
        Thread.sleep(1_000) // the debounced search of the opened query settles first
        compose.waitForIdle()
        // Hit count once the deep link's own search has settled. The repeat below must not raise
        // it.
        val hits = searchHits()
        compose.onNodeWithContentDescription("Clear").performClick()
        // The padded upper-case form is expected to resolve to the cached "iron" entry, so no new
        // /mbsearch request is counted.
        field.performTextInput(" IRON ")
        field.performImeAction()
        waitFor("Iron Harbor")
        compose.waitForIdle()
        assertEquals(hits, searchHits())
    }

    @Test
    fun anEmptyQueryShowsNothingAndAFailureShowsTheErrorState() {
        StubServer.use(up = false)
        open()
        // With an empty query the screen shows no "No results found" message at all.
        compose.onNodeWithText("No results found", substring = true).assertDoesNotExist()
        field.performTextInput("iron")
        // Because the stub is down the search fails, and the screen shows the message naming the
        // query. The wait is shorter here, at 15 s.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("No results found for 'iron'").fetchSemanticsNodes().isNotEmpty() }
    }
}
