package com.drametor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.download.MangaDownloadCenter
import com.drametor.app.testing.StubServer
import com.drametor.app.ui.novels.NovelsCache
import com.drametor.app.ui.novels.ReadingProgressStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NovelsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = StubServer.use()

    private fun launch(uri: String? = null): ActivityScenario<MainActivity> {
        val intent = if (uri == null) Intent() else Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // waitForIdle lets the first composition settle before the test looks for nodes.
        return ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java)).also { compose.waitForIdle() }
    }

    /**
     * The source and id go in the link's query. "Synopsis" appearing is taken as the sign that the
     * detail has loaded.
     */
    private fun openDetail(id: String) = launch("drametor://novels?source=mangafire&id=$id").also { waitForText("Synopsis") }

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForDescription(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Several nodes can scroll to an index, such as the chip row. The last one in the semantics
     * tree is taken to be the grid.
     */
    private fun grid(): SemanticsNodeInteraction = compose.onAllNodes(hasScrollToIndexAction()).onLast()

    /** Page images answer 404 (the reader lists its pages; their big images are not decoded under Robolectric). */
    private fun noPageImages() = StubServer.post("_stub/fail", """{"path": "/images/pages", "status": 404, "times": 1000}""")

    /**
     * optInt yields 0 for a path that was never requested.
     */
    private fun hits(path: String) = StubServer.state().getJSONObject("hits").optInt(path)

    @Test
    fun novelsTabBrowsesLoadsMoreFiltersAndSearches() {
        launch()
        compose.onNodeWithText("Novels").performClick()
        waitForText("Blade of the Ninth Gate")
        // 26 titles, 24 a page: reaching the end brings page 2.
        grid().performScrollToIndex(23)
        // Index 25 exists only after page 2 has been appended, so this retries until that happens.
        compose.waitUntil(30_000) { runCatching { grid().performScrollToIndex(25) }.isSuccess }
        compose.onNodeWithText("Tidewright").assertExists()

        compose.onNodeWithText("Web Novels").performClick()
        waitForText("The Wandering Cartographer")
        // The Web Novels filter is expected to drop this title from the grid.
        compose.onNodeWithText("Blade of the Ninth Gate").assertDoesNotExist()
        // The filter is reset to All before the search.
        compose.onNodeWithText("All").performClick()

        compose.onNode(hasSetTextAction()).performTextInput("dragons")
        compose.onNodeWithText("Search").performClick()
        waitForText("Cooking with Dragons")
        compose.onNodeWithText("Blade of the Ninth Gate").assertDoesNotExist()

        // The chip row is the scrollable node that contains the "🔥 Naruto" chip. It is scrolled
        // until the Bleach chip is in view.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("🔥 Naruto")))
            .performScrollToNode(hasText("🔥 Bleach"))
        compose.onNodeWithText("🔥 Bleach").performClick()
        waitForText("Bleach Street Laundromat")
        compose.onNodeWithText("Cooking with Dragons").assertDoesNotExist()
        // Tapping a chip is expected to copy its name, without the emoji, into the search field.
        compose.onNode(hasSetTextAction()).assert(hasText("Bleach"))
    }

    @Test
    fun aSearchMadeBeforeTrendingArrivesKeepsItsResults() {
        // An empty cache forces a trending fetch, which the next line slows down.
        NovelsCache.cachedNovels = emptyList()
        StubServer.post("_stub/set", """{"slow": {"/novels/trending": 3}}""")
        launch()
        compose.onNodeWithText("Novels").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("dragons")
        compose.onNodeWithText("Search").performClick()
        waitForText("Cooking with Dragons")
        // The search has already shown its results; this waits until the slowed trending request
        // has at least been sent.
        compose.waitUntil(30_000) { hits("/novels/trending") >= 1 }
        // The sleep gives the late trending answer time to land. The check below then shows that
        // it did not replace the search results.
        Thread.sleep(3_500)
        compose.waitForIdle()
        compose.onNodeWithText("Blade of the Ninth Gate").assertDoesNotExist()
    }

    @Test
    fun pagesKeepLoadingWhileTheEndOfTheGridStaysInView() {
        // Pages of 6: the first two both end within view, so a third is asked for.
        NovelsCache.cachedNovels = emptyList()
        // With 6 titles to a page, the grid's end stays in view, so more pages should be requested
        // without any scrolling.
        StubServer.post("_stub/set", """{"novels_per_page": 6}""")
        launch().use {
            compose.onNodeWithText("Novels").performClick()
            compose.waitUntil(30_000) { hits("/novels/trending") >= 3 }
        }
        NovelsCache.cachedNovels = emptyList() // its short first page is no list for the next test to start from
    }

    @Test
    fun aNovelOpensItsDetailAndReadStartsAtTheLowestChapterNumber() {
        noPageImages()
        launch()
        compose.onNodeWithText("Novels").performClick()
        waitForText("Lanterns of the Deep Harbor")
        compose.onNodeWithText("Lanterns of the Deep Harbor").performClick()
        waitForText("Synopsis")
        compose.onNodeWithContentDescription("Lanterns of the Deep Harbor").assertExists() // the cover
        compose.onNodeWithText("Read more…").performClick()
        compose.onNodeWithText("Show less").assertExists()
        // The count in the header matches the four chapters 12, 11, 10 and 9.
        compose.onNodeWithText("Chapters (4)").assertExists()

        // Listed newest first: 12, 11, 10, 9. The flip reverses the rows.
        val y = { n: Int -> compose.onNodeWithText("Chapter $n: Chapter $n").fetchSemanticsNode().positionInRoot.y }
        assertTrue(y(12) < y(9))
        compose.onNodeWithText("Order: 1 → N").performClick()
        compose.onNodeWithText("Order: N → 1").assertExists()
        assertTrue(y(9) < y(12))

        // Chapter 9 by number: neither the first listed (12) nor the first as text ("10").
        compose.onNodeWithText("Read").performClick()
        // The reader's header names the chapter it opened.
        waitForText("CH 9: Chapter 9")
    }

    @Test
    fun aChapterReadToItsLastPageIsMarkedRead() {
        noPageImages()
        val scenario = openDetail("mf101")
        compose.onNodeWithText("✓").assertDoesNotExist()
        compose.onNodeWithText("Chapter 1: Chapter 1").performClick()
        waitForDescription("Page 1")
        // Opening the chapter is expected to cost exactly one chapter request.
        assertEquals(1, hits("/novels/mangafire/chapter"))
        // Opening a chapter does not by itself mark it completed.
        assertFalse(ReadingProgressStore.isCompleted(context, "mf101-c1", "mangafire"))
        // Pages grow as their images arrive, so scroll until the last one has been shown.
        compose.waitUntil(30_000) {
            // Index 3 is the fourth and last page. The scroll is repeated inside the wait because
            // pages change height as their images arrive.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(3)
            ReadingProgressStore.isCompleted(context, "mf101-c1", "mangafire")
        }
        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("✓")
        // The check mark must share a node with chapter 1's row, not merely appear somewhere on
        // screen.
        compose.onNode(hasText("✓") and hasText("Chapter 1: Chapter 1")).assertExists()
        scenario.close()
    }

    @Test
    fun aDownloadedChapterIsListedAndReadsOffline() {
        openDetail("mf101")
        // The clickable child of the chapter 2 row is taken to be its download control.
        compose.onNode(hasClickAction() and hasParent(hasText("Chapter 2: Chapter 2"))).performClick()
        waitForDescription("Downloaded for offline")
        // The folder is named from the novel id and the chapter id. The 4 files it holds match the
        // pageCount checked below.
        val dir = File(context.filesDir, "manga_offline/mf101_mf101-c2")
        assertEquals(4, dir.listFiles()!!.size)
        // What the Downloads list shows.
        val saved = MangaDownloadCenter.chaptersFlow.value.single { it.chapterId == "mf101-c2" }
        assertEquals(listOf("mf101", "mf101-c2", "Blade of the Ninth Gate", 4),
            listOf(saved.novelId, saved.chapterId, saved.mangaTitle, saved.pageCount))

        // With the server down, chapter 2 can open only from its saved files.
        StubServer.use(up = false)
        compose.onNodeWithText("Chapter 2: Chapter 2").performClick()
        waitForDescription("Page 1")
        compose.onNodeWithText("Failed to load chapter.").assertDoesNotExist()
    }

    @Test
    fun anUnknownNovelOrChapterShowsTheFailureState() {
        // An unknown id should reach the detail failure message. use closes that scenario before
        // the next launch.
        launch("drametor://novels?source=mangafire&id=nope").use { waitForText("Failed to load details.") }

        openDetail("mf101")
        // The failure is set after the detail has loaded, so only the chapter request fails.
        StubServer.post("_stub/fail", """{"path": "/novels/mangafire/chapter", "status": 404}""")
        compose.onNodeWithText("Chapter 3: Chapter 3").performClick()
        waitForText("Failed to load chapter.")
    }
}
