/*
 * Checks MovieRepository and its helpers directly against the stub server, with no UI. It covers
 * the discover feed, category paging, search and the suggestion socket, detail, play resolution,
 * premium gating, shorts and novels, the app-service endpoints, behaviour when the main node
 * fails, and parsing of the offline index. setUp points the stub at its normal state and builds a
 * new repository for each test. firstMovie takes its test subject from the live discover feed, so
 * no ids are hard-coded.
 */
package com.drametor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.api.ApiClient
import com.drametor.app.data.api.AtlanticDirect
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.api.PremiumRequiredException
import com.drametor.app.data.api.SuggestWebSocket
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.testing.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var repo: MovieRepository

    @Before
    fun setUp() {
        StubServer.use()
        repo = MovieRepository()
    }

    /**
     * Each access makes a fresh discover call. Null rows count as empty, and the first item of
     * type 1 whose dp lacks "adult" is taken; first() throws, failing the test, if none matches.
     */
    private val firstMovie get() = runBlocking { repo.getDiscover().getOrThrow() }.let { d ->
        listOf(d.trending, d.featured, d.hot, d.movies).flatMap { it ?: emptyList() }
            .first { it.type == 1 && !it.dp.contains("adult") }
    }

    @Test
    fun discoverFeedHasRows() = runBlocking {
        val d = repo.getDiscover().getOrThrow()
        assertTrue(d.trending.orEmpty().isNotEmpty())
        assertTrue(d.series.orEmpty().all { it.type == 2 })
        // The catalogue's own feed: its movies row holds movies.
        val direct = AtlanticDirect.getDiscover(repo.getResolveConfigCached().copy(atlanticTmdbBase = StubServer.base + "tmdb/3"), false)!!
        assertTrue(direct.movies.isNotEmpty() && direct.movies.all { it.type == 1 })
    }

    @Test
    fun categoryPagesByKind() = runBlocking {
        // Pages of size 2: page 1 must be full and report more pages, the two pages must share no
        // sid, and every item must match Korea by country or genre.
        val p1 = repo.getCategory("korean", 1, 2).getOrThrow()
        val p2 = repo.getCategory("korean", 2, 2).getOrThrow()
        assertEquals(2, p1.items.size)
        assertTrue(p1.hasMore)
        assertTrue(p1.items.map { it.sid }.intersect(p2.items.map { it.sid }.toSet()).isEmpty())
        assertTrue((p1.items + p2.items).all { it.country.contains("Korea", ignoreCase = true) || it.genre.contains("Korea", ignoreCase = true) })
    }

    @Test
    fun searchAndSuggestionsMatchTheQuery() = runBlocking {
        // The search word is the first word of the movie title longer than two characters, so it
        // is specific enough to match.
        val word = firstMovie.title.split(" ").first { it.length > 2 }
        val found = repo.search(word).getOrThrow()
        assertTrue(found.items.isNotEmpty())
        assertTrue(found.items.all { it.title.contains(word, ignoreCase = true) })
        assertTrue(repo.getSearchSuggestions(word).any { it.contains(word, ignoreCase = true) })
        // A whitespace-only query returns an empty result, not an error.
        assertTrue(repo.search("   ").getOrThrow().items.isEmpty())

        // Queries typed while the suggestion socket still connects share one socket.
        val answered = CountDownLatch(1)
        // The latch opens only when the answer for the full word arrives, after the two shorter
        // prefixes were sent while the socket was still connecting.
        val socket = SuggestWebSocket { q, _ -> if (q == word) answered.countDown() }
        listOf(word.take(1), word.take(2), word).forEach(socket::sendQuery)
        assertTrue(answered.await(20, TimeUnit.SECONDS))
        // A short pause lets any extra connection show up in the stub's counters before the single
        // hit on /ws/suggest is checked.
        Thread.sleep(300)
        socket.close()
        assertEquals(1, StubServer.state().getJSONObject("hits").optInt("/ws/suggest"))
    }

    @Test
    fun detailOfATitle() = runBlocking {
        val m = firstMovie
        val d = repo.getDetail(m.dp, m.sid).getOrThrow()
        assertEquals(m.title, d.title)
    }

    @Test
    fun aFreeMovieResolvesToQualitiesWithCaptions() = runBlocking {
        val m = firstMovie
        val play = repo.resolvePlay(m.sid, m.dp).getOrThrow()
        assertTrue(play.qualities.isNotEmpty())
        // Each quality needs at least one usable URL, proxied or direct.
        assertTrue(play.qualities.all { !it.proxied.isNullOrBlank() || !it.direct.isNullOrBlank() })
        assertTrue(play.captions.isNotEmpty())
    }

    @Test
    fun aGatedEpisodeNeedsPremium() = runBlocking {
        val show = repo.getDiscover().getOrThrow().series.orEmpty().first()
        // Season 1 episode 3 of the first series is gated. resolvePlay must fail with
        // PremiumRequiredException, and the raw getPlay error must become a friendly message that
        // mentions Premium.
        val r = repo.resolvePlay(show.sid, show.dp, "1", "3")
        assertTrue(r.exceptionOrNull() is PremiumRequiredException)
        val direct = repo.getPlay(show.sid, show.dp, "1", "3").exceptionOrNull()!!
        assertTrue(repo.friendlyError(direct).contains("needs Premium"))
        // Episode 1 of the same show must still resolve, so the gate applies per episode.
        assertTrue(repo.resolvePlay(show.sid, show.dp, "1", "1").isSuccess)
    }

    @Test
    fun shortsAndNovels() = runBlocking {
        val shorts = repo.getShorts(1).getOrThrow()
        // The novel checks chain together: a trending novel is found again by searching a title
        // word, and its first chapter must have pages.
        assertTrue(shorts.items.isNotEmpty() && shorts.hasMore)
        val trending = repo.getNovelsTrending(1, 5).getOrThrow()
        assertEquals(5, trending.trending.size)
        val novel = trending.trending.first()
        val word = novel.title.split(" ").first { it.length > 2 }
        assertTrue(repo.searchNovels(word).getOrThrow().items.any { it.id == novel.id })
        val detail = repo.getNovelDetail(novel.source, novel.id).getOrThrow()
        assertTrue(detail.chapters.isNotEmpty())
        val pages = repo.getChapterPages(detail.chapters.first().id, novel.source).getOrThrow()
        assertTrue(pages.pages.isNotEmpty())
    }

    @Test
    fun appServicesReachTheStandIn() = runBlocking {
        assertTrue(repo.getAppVersion().getOrThrow().versionCode > 0)
        // The crash and the heartbeat are checked afterwards in the stub's recorded state, not
        // from return values.
        repo.postCrash("boom at line 1", "robolectric")
        repo.postDeviceHeartbeat("app_0123456789abcdef", null, null)
        val state = StubServer.state()
        assertTrue(state.getJSONArray("crashes").toString().contains("boom at line 1"))
        assertTrue(state.getJSONArray("heartbeats").toString().contains("app_0123456789abcdef"))
        // Premium status for 0L is expected to be false; the VIP reset in the app-service tests
        // relies on the same answer.
        assertFalse(repo.getPremiumStatus(0L).getOrThrow().premium)
    }

    @Test
    fun theFallbackNodeAnswersWhenTheMainOneIsDown() = runBlocking {
        // With only the main node down, a repository built afterwards must still serve discover
        // and categories from the second node.
        StubServer.mainNodeDown()
        val r = MovieRepository()
        assertTrue(r.getDiscover().getOrThrow().trending.orEmpty().isNotEmpty())
        assertTrue(r.getCategory("korean").isSuccess)
        // Novel calls have no fallback node.
        assertTrue(r.getNovelsTrending().isFailure)
        // With the stub fully down, the failure must become a friendly message that starts with
        // "Network problem".
        StubServer.use(up = false)
        val down = MovieRepository().getDiscover().exceptionOrNull()!!
        assertTrue(MovieRepository().friendlyError(down).startsWith("Network problem"))
        assertTrue(ApiClient.NODES.size == 2)
    }

    @Test
    fun theOfflineIndexSkipsARecordWithoutASidAndKeepsTheRest() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The raw index holds four records: one without a sid and one with a blank sid must be
        // skipped, while a and b (with season and episode) are kept.
        context.getSharedPreferences("drametor_prefs", Context.MODE_PRIVATE).edit().putString("offline_index",
            """[{"sid":"a","title":"A"},{"title":"no sid"},{"sid":" ","title":"blank"},{"sid":"b","se":"1","ep":"2","title":"B"}]""").commit()
        // The result is sorted because the order of the list isn't part of the check.
        assertEquals(listOf("a", "b"), AppDataStore(context).offlineList().map { it.sid }.sorted())
    }
}
