/*
 * Launches MainActivity under Robolectric at 360x800dp against StubServer and checks the home
 * feed: where the hero sits, rail and feed-end paging, category tabs, search, navigation on tap,
 * continue-watching and the error state. The Compose main clock is stepped by hand through launch
 * and stepUntil. Navigation is confirmed by polling StubServer.lastQuery until the newly opened
 * screen has made its request. HomeCache.cachedDiscover is cleared before and after each test, and
 * some tests set it to seed the feed with chosen lists.
 */
package com.drametor.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.testing.StubServer
import com.drametor.app.ui.home.HomeCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class HomeScreenTest {
    /**
     * The rule starts no activity of its own; each test launches one through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val repo = MovieRepository()
    /**
     * Horizontal rails can also scroll to an index, so requiring a vertical scroll range singles
     * out the main feed list.
     */
    private val feed = hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    @Before
    fun setUp() {
        StubServer.use()
        HomeCache.cachedDiscover = null
    }

    // The feed cache is process-wide: later test classes start from an empty one.
    @After
    fun tearDown() {
        // runCatching stops one failed close from skipping the remaining scenarios or the cache
        // reset.
        scenarios.forEach { runCatching { it.close() } }
        HomeCache.cachedDiscover = null
    }

    // The clock is stepped by hand: left to run on its own, the feed never lets Compose rest.
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    private fun launch() = run {
        // autoAdvance must be off before the activity composes, so that frames advance only inside
        // stepUntil.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }
    /**
     * This gives up after 600 steps of 100 ms of clock time. The real 20 ms sleep on each step
     * lets work outside the main thread make progress.
     */
    private fun stepUntil(cond: () -> Boolean) {
        var n = 0
        while (!cond()) {
            check(n++ < 600) { "timed out" }
            compose.mainClock.advanceTimeBy(100); Thread.sleep(20)
        }
    }
    private fun discover(page: Int = 0) = runBlocking { repo.getDiscover(page).getOrThrow() }
    private fun waitFor(text: String) =
        stepUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Unclipped bounds in the root give comparable positions, even for nodes drawn outside the
     * visible area.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text)[0].getUnclippedBoundsInRoot().top

    @Test
    fun feedShowsTheHeroAboveTheDiscoverRails() {
        val d = discover()
        launch()
        waitFor("Trending Now")
        assertTrue(top(d.featured[0].title) < top("Trending Now"))
        waitFor(d.trending[1].title)
        compose.onNodeWithText("Hot Right Now").assertExists()
    }

    /** The screen that opened asked the stand-in for what the route names. */
    private fun asked(path: String, match: (org.json.JSONObject) -> Boolean) =
        stepUntil { StubServer.lastQuery(path)?.let(match) == true }

    @Test
    fun aRailScrolledToItsEndLoadsTheNextCategoryPage() {
        // Pages 1 and 2 of the movies category, 12 to a page. Only the first seeds the cache, so
        // titles from next can appear only through the rail's own paging.
        val (first, next) = runBlocking { (1..2).map { repo.getCategory("movies", it, 12).getOrThrow().items } }
        HomeCache.cachedDiscover = DiscoverResponse(movies = first)
        launch()
        waitFor("Popular Movies")
        compose.onNodeWithText(next[0].title).assertDoesNotExist()
        // The rail is the index-scrollable node whose direct children include the first seeded
        // title.
        compose.onNode(hasScrollToIndexAction() and hasAnyChild(hasText(first[0].title))).performScrollToIndex(first.lastIndex)
        waitFor(next[0].title)
    }

    @Test
    fun tappingATitleOpensWatchAndAMangaDexIdOpensNovelDetail() {
        val film = discover().trending[0]
        val manga = MovieItem(sid = "md:684887ec-c44f-5c39-91f6-13ffaaab2f3a", title = "A Manga Pick")
        HomeCache.cachedDiscover = DiscoverResponse(trending = listOf(manga, film))
        // use closes the first scenario before the second launch, so the film half starts from the
        // home feed again.
        launch().use {
            waitFor("A Manga Pick")
            compose.onAllNodesWithText("A Manga Pick")[0].performClick()
            // The query is expected to carry the sid without its "md:" prefix.
            asked("/novels/mangadex") { it.optString("id") == "684887ec-c44f-5c39-91f6-13ffaaab2f3a" }
        }
        launch()
        waitFor(film.title)
        compose.onAllNodesWithText(film.title)[0].performClick()
        asked("/mbdetail") { it.optString("sid") == film.sid }
    }

    @Test
    fun continueWatchingFollowsHistoryOnResumeAndResumesTheEpisode() {
        val scenario = launch()
        waitFor("Trending Now")
        compose.onNodeWithText("Continue Watching").assertDoesNotExist()
        // Progress is saved after launch, so the row can appear only if the screen re-reads
        // history when it resumes.
        AppDataStore(context).saveProgress("5100000000000007919", "iron-harbor-001", "Iron Harbor", "", "1", "2", 30_000, 120_000)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Continue Watching")
        // Brings the second feed item into view before the episode label is tapped.
        compose.onNode(feed).performScrollToIndex(1)
        compose.onNodeWithText("S1:E2").performClick()
        asked("/mbdetail") { it.optString("sid") == "5100000000000007919" }
    }

    @Test
    fun theFeedEndAddsNewTitlesInRowsOfThreeSkippingShownOnes() {
        val page1 = discover(1).items
        // Only page 1's first title is seeded. The feed end must then add the rest, skipping that
        // one, which the count of 1 below checks.
        HomeCache.cachedDiscover = DiscoverResponse(trending = page1.take(1))
        launch()
        waitFor("More to Watch")
        val fresh = page1.drop(1).map { it.title }
        fresh.forEach { waitFor(it) }
        compose.onAllNodesWithText(page1[0].title).assertCountEquals(1)
        // Equal tops for the first and third fresh titles put them in one row. A lower fourth
        // title starts the next row of three.
        assertEquals(top(fresh[0]), top(fresh[2]))
        assertTrue(top(fresh[3]) > top(fresh[2]))
    }

    @Test
    fun aCategoryTabShowsItsPagedGridAndSearchOpensWithTheQuery() {
        val d = discover()
        HomeCache.cachedDiscover = d.copy(series = d.series.take(12))
        // The row seeds the grid; its end asks for the category's page 2.
        launch()
        // Scrolls the row that holds "For You" far enough to reach the Series tab.
        compose.onNode(hasScrollToIndexAction() and hasAnyChild(hasText("For You"))).performScrollToIndex(10)
        compose.onNodeWithText("Series").performClick()
        // The retry succeeds only once the grid holds at least 13 items.
        stepUntil { runCatching { compose.onNode(feed).performScrollToIndex(12) }.isSuccess }
        asked("/mbcategory") { it.optString("kind") == "series" && it.optString("page").toInt() >= 2 }
        // The category grid replaces the feed, so the feed's header is gone.
        compose.onNodeWithText("Trending Now").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("dune")
        compose.onNode(hasSetTextAction()).performImeAction()
        asked("/mbsearch") { it.optString("q") == "dune" }
    }

    @Test
    fun withTheStandInDownTheFeedShowsTheErrorInsteadOfCrashing() {
        // The server is down before launch, so the very first discover fetch fails.
        StubServer.use(up = false)
        launch()
        waitFor("Network problem — check your connection.")
        // A category tab is expected to show the same message when its own fetch fails.
        compose.onNodeWithText("Action").performClick()
        waitFor("Network problem — check your connection.")
    }
}
