/*
 * Calls the home feed's paging helpers directly against StubServer, with plain Compose state
 * holders in place of a screen. Each test seeds its state from page 0 of discover, then calls a
 * helper repeatedly and checks the page counter, the has-more flag and the collected list.
 * StubServer is switched on before every test, and one test switches it off partway through.
 */
package com.drametor.app

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.testing.StubServer
import com.drametor.app.ui.home.loadCategory
import com.drametor.app.ui.home.loadMoreExtra
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home feed's paging rules, without a screen. */
@RunWith(RobolectricTestRunner::class)
class HomePagingTest {
    private val repo = MovieRepository()

    @Before
    fun setUp() = StubServer.use()

    /**
     * getOrThrow makes a failed seed fetch fail the test at once, instead of letting it show up
     * later as a confusing assertion.
     */
    private fun discover(page: Int = 0) = runBlocking { repo.getDiscover(page).getOrThrow() }

    @Test
    fun loadMoreExtraRetriesAFailedPageAndStopsAfterPagesWithNothingNew() {
        val loading = mutableStateOf(false)
        val hasMore = mutableStateOf(true)
        val page = mutableIntStateOf(0)
        val extra = mutableStateListOf<MovieItem>()
        // The seed must be fetched before the next line takes the server down.
        val data = mutableStateOf<DiscoverResponse?>(discover())
        StubServer.use(up = false)
        // The failed call is expected to leave page at 0 and clear loading, so the same page can
        // be asked for again.
        runBlocking { loadMoreExtra(MovieRepository(), loading, hasMore, page, extra, data) }
        assertEquals(0, page.intValue)
        assertFalse(loading.value)
        StubServer.use()
        // This loops for as long as the helper keeps hasMore set. The test expects it to stop at
        // page 15 with extra still empty, because every page held only titles already in data.
        runBlocking { while (hasMore.value) loadMoreExtra(repo, loading, hasMore, page, extra, data) }
        assertEquals(15, page.intValue)
        assertTrue(extra.isEmpty())
    }

    @Test
    fun loadCategoryAdvancesPastAPageOfDuplicatesAndEndsOnAnEmptyOne() {
        val pages = mutableStateMapOf("hollywood" to 0)
        val cache = mutableStateMapOf("hollywood" to discover().hollywood)
        val hasMore = mutableStateMapOf<String, Boolean>()
        val loading = mutableStateOf(false)
        // The first call should move past a page of duplicates to page 1 and keep hasMore true.
        // The second reaches an empty page, which should clear hasMore, leave the page at 1 and
        // keep the cache at 8 titles.
        runBlocking { loadCategory(pages, "hollywood", repo, loading, cache, hasMore) }
        assertEquals(1, pages["hollywood"])
        assertEquals(true, hasMore["hollywood"])
        runBlocking { loadCategory(pages, "hollywood", repo, loading, cache, hasMore) }
        assertEquals(false, hasMore["hollywood"])
        assertEquals(1, pages["hollywood"])
        assertEquals(8, cache["hollywood"]!!.size)
    }
}
