package com.drametor.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.testing.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WatchScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val store get() = AppDataStore(context)
    private lateinit var scenario: ActivityScenario<MainActivity>

    private val movie = "sid=5100000000000007919&dp=iron-harbor-001&title=Iron%20Harbor"

    @Before
    fun setUp() = StubServer.use()

    @After
    fun tearDown() { if (::scenario.isInitialized) runCatching { scenario.close() } }

    private fun open(query: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("drametor://watch?$query")).setClass(context, MainActivity::class.java)
        scenario = ActivityScenario.launch(intent)
    }

    /** Advances the fake clock in 100 ms steps (at most 30 s of it) until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        repeat(300) {
            if (cond()) return
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        println("DBG " + runCatching { player().let { "${it.playbackState} ${it.playerError} ${uri(it)}" } })
        println("DBG " + compose.onRoot(useUnmergedTree = true).printToString(99))
        throw AssertionError("condition not met")
    }

    private fun player(): Player {
        var found: Player? = null
        scenario.onActivity { a ->
            fun walk(v: View) {
                if (v is PlayerView) found = v.player
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(a.window.decorView)
        }
        return found!!
    }

    private fun playing(): Player {
        until { runCatching { player().playbackState == Player.STATE_READY }.getOrDefault(false) }
        return player()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun cd(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    private fun uri(p: Player) = p.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun opensADeepLinkAndPlaysThePreferredQuality() {
        open(movie)
        val p = playing()
        assertTrue(uri(p), uri(p).contains("sid=5100000000000007919") && uri(p).endsWith("r=720"))
        compose.onNodeWithText("Iron Harbor").assertExists()
    }

    @Test
    fun resumesAPartlyWatchedTitleAndSavesProgressOnLeaving() {
        store.saveProgress("5100000000000007919", "iron-harbor-001", "Iron Harbor", "", null, null, 3_000, 6_000)
        open(movie)
        val p = playing()
        assertTrue("${p.currentPosition}", p.currentPosition >= 3_000)
        until { p.currentPosition > 4_000 }
        scenario.close()
        val saved = store.getHistory().first { it.sid == "5100000000000007919" }
        assertTrue("${saved.positionMs}", saved.positionMs > 3_500)
    }

    @Test
    fun aGatedEpisodeAsksForPremiumWithASubscribeButton() {
        open("sid=5100000000000063352&dp=seoul-switchback-008&title=Seoul%20Switchback&se=1&ep=3")
        until { shown("requires VIP") }
        compose.onNodeWithText("Subscribe").assertExists()
    }

    @Test
    fun aFailingStreamShowsTheErrorAndRetryReloadsIt() {
        StubServer.post("_stub/fail", """{"path":"/stream","status":404,"times":50}""")
        open(movie)
        until { shown("Playback failed") }
        StubServer.post("_stub/reset", "{}")
        compose.onNodeWithContentDescription("Retry").performClick()
        assertEquals(Player.STATE_READY, playing().playbackState)
    }

    @Test
    fun seekButtons() {
        open(movie)
        val p = playing()
        compose.onNodeWithText("-10s").performClick()
        assertEquals(0L, p.currentPosition)
        compose.onNodeWithText("+10s").performClick()
        assertTrue("${p.currentPosition}", p.currentPosition >= p.duration - 1)
    }

    @Test
    fun qualityAndSpeedChipsSwitchTheStream() {
        open(movie)
        val p = playing()
        compose.onNodeWithText("1080p").performClick()
        until { uri(p).endsWith("r=1080") }
        compose.onNodeWithText("1.5x").performClick()
        assertEquals(1.5f, p.playbackParameters.speed)
    }

    @Test
    fun autoNextAtTheEndOfAnEpisode() {
        open("sid=5100000000000071271&dp=winter-tea-house-009&title=Winter%20Tea%20House&se=1&ep=1")
        val p = playing()
        assertTrue(uri(p), uri(p).contains("se=1&ep=1"))
        // Episode 1 plays to its end and episode 2 follows.
        until { uri(p).contains("se=1&ep=2") }
    }

    @Test
    fun lockAndUnlock() {
        open(movie)
        playing()
        compose.onNodeWithContentDescription("Lock").performClick()
        until { !cd("Lock") && compose.onAllNodesWithContentDescription("Unlock").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Unlock").performClick()
        until { cd("Lock") }
    }

    @Test
    fun fullscreenAndBackOutOfIt() {
        open(movie)
        playing()
        compose.onNodeWithContentDescription("Fullscreen").performClick()
        until { !shown("+10s") }
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation) }
        compose.onNodeWithContentDescription("Back").performClick()
        until { shown("+10s") }
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
    }

    @Test
    fun pickingAnEpisodePlaysIt() {
        open("sid=5100000000000071271&dp=winter-tea-house-009&title=Winter%20Tea%20House&se=1&ep=1")
        val p = playing()
        until { shown("E2") }
        compose.onNodeWithText("E2").performClick()
        until { uri(p).contains("se=1&ep=2") && p.playbackState == Player.STATE_READY }
    }
}
