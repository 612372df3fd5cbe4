/*
 * Exercises the full-screen shorts player. Each test opens the first short from the Shorts tab,
 * then looks through the view tree for the ExoPlayer behind the PlayerView and inspects its state
 * and the stream URI it loaded. That URI's sid and ep query parameters tell which short and
 * episode is playing. advance alternates real sleeps, for the stub server's network replies, with
 * steps of Robolectric's main-looper clock, for the player, so both move forward. tearDown closes
 * the lateinit scenario, which every test sets by calling openShort.
 */
package com.drametor.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.player.NowPlayingReceiver
import com.drametor.app.player.PipController
import com.drametor.app.testing.StubServer
import com.drametor.app.ui.shorts.ShortsCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShortsPlayerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        StubServer.use()
        // Empties the shared shorts cache so the feed is loaded fresh from the stub, not left over
        // from an earlier test.
        ShortsCache.cachedItems = emptyList()
    }

    @After
    fun tearDown() = scenario.close()

    /**
     * Depth-first search that returns the first PlayerView in child order, or null when the tree
     * has none.
     */
    private fun findPlayerView(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findPlayerView(g.getChildAt(it)) } }

    private fun player(): ExoPlayer? {
        var p: ExoPlayer? = null
        // onActivity runs the block on the main thread before returning. The result is null when
        // no PlayerView is shown or its player is not an ExoPlayer.
        scenario.onActivity { p = findPlayerView(it.window.decorView)?.player as? ExoPlayer }
        return p
    }

    /**
     * URI of the current media item; null when there is no player or nothing is loaded.
     */
    private fun stream(): Uri? = player()?.currentMediaItem?.localConfiguration?.uri

    /** Lets real time (network) and Robolectric's clock (player) move on until [done]. */
    private fun advance(done: () -> Boolean) {
        // Waits at most 90 s of wall-clock time in total.
        val end = System.currentTimeMillis() + 90_000
        while (System.currentTimeMillis() < end) {
            if (done()) return
            Thread.sleep(20)
            // Each pass sleeps 20 ms of real time but moves the main looper 100 ms, so the
            // player's scheduled work runs about five times faster than the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
        }
        // Checks once more after the timeout so a failure shows up as an assertion.
        assertTrue(done())
    }

    /** Opens "The Contract Bride" (40 episodes, 8 free) from the hero and waits until it plays. */
    private fun openShort() {
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        compose.onNodeWithText("Shorts").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("The Contract Bride").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("The Contract Bride").onFirst().performClick()
        // Playing means both STATE_READY and isPlaying; ready but paused is not enough.
        advance { player()?.playbackState == Player.STATE_READY && player()!!.isPlaying }
    }

    /**
     * Pair of (sid, ep) from the stream URI, or null when nothing is loaded.
     */
    private fun sidEp() = stream()?.let { it.getQueryParameter("sid") to it.getQueryParameter("ep") }

    @Test
    fun openingAShortPlaysItsResolvedEpisodeAndPagesBetweenShorts() {
        openShort()
        // The first short starts at its episode 1.
        assertEquals("pd:reelbox:3001" to "1", sidEp())
        // Swiping up on the surface pages to the next short, and swiping down pages back.
        compose.onNodeWithTag("shorts-surface").performTouchInput { swipeUp() }
        advance { sidEp() == ("pd:dramaloop:3002" to "1") }
        compose.onNodeWithTag("shorts-surface").performTouchInput { swipeDown() }
        advance { sidEp() == ("pd:reelbox:3001" to "1") }
        // Back leaves the player. The feed header returns and no PlayerView is left, so player()
        // gives null.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        compose.onNodeWithText("ShortTV").assertExists()
        assertEquals(null, player())
    }

    @Test
    fun playPauseTapSeekDragScrubAndDoubleTapSeek() {
        openShort()
        compose.onNodeWithContentDescription("Pause").performClick()
        // The Pause button clears playWhenReady instead of releasing the player.
        assertFalse(player()!!.playWhenReady)

        // The seeks land on the paused player, which stays where they put it.
        compose.onNodeWithTag("shorts-progress").performTouchInput { click(percentOffset(0.5f, 0.5f)) }
        // A tap at half the bar's width lands between 2.5 s and 3.5 s.
        assertTrue(player()!!.currentPosition in 2_500L..3_500L)
        compose.onNodeWithTag("shorts-progress").performTouchInput { swipe(percentOffset(0.1f, 0.5f), percentOffset(0.8f, 0.5f)) }
        // A drag from 10% to 80% of the width ends between 4 s and 5.5 s, so the scrub follows
        // where the finger stops, not where it started.
        assertTrue(player()!!.currentPosition in 4_000L..5_500L)
        // A double tap on the left quarter seeks back 10 s and shows "-10s". From a position of 4
        // to 5.5 s, that step lands under 1 s.
        compose.onNodeWithTag("shorts-surface").performTouchInput { doubleClick(percentOffset(0.25f, 0.3f)) }
        compose.onNodeWithText("-10s").assertExists()
        compose.waitForIdle()
        assertTrue("at ${player()!!.currentPosition}", player()!!.currentPosition < 1_000L)

        compose.onNodeWithContentDescription("Play").performClick()
        // Play restores playWhenReady on the same player.
        assertTrue(player()!!.playWhenReady)
    }

    @Test
    fun episodeSheetPlaysAFreeEpisodeAndSendsALockedOneToSubscription() {
        openShort()
        // The "EP 1" label opens the episode sheet.
        compose.onNodeWithText("EP 1").performClick()
        compose.waitForIdle()
        // Episodes past the free ones carry a Premium lock icon.
        assertTrue(compose.onAllNodesWithContentDescription("Premium").fetchSemanticsNodes().isNotEmpty())
        // Episode 2 is within the 8 free episodes, so it plays in place.
        compose.onNodeWithText("2").performClick()
        advance { sidEp() == ("pd:reelbox:3001" to "2") }

        compose.onNodeWithText("EP 2").performClick()
        compose.waitForIdle()
        // Episode 9 is the first past the 8 free ones. Instead of playing, it navigates to
        // subscription.
        compose.onNodeWithText("9").performClick()
        compose.waitForIdle()
        // The subscription route: the player and the bottom navigation are gone.
        compose.onNodeWithText("EP 2").assertDoesNotExist()
        compose.onNodeWithText("Shorts").assertDoesNotExist()
    }

    @Test
    fun withVipNoEpisodeIsLockedAndTheServerStillDecides() {
        // VIP is stored before launch so the sheet is built with it.
        StubServer.setVip(context)
        openShort()
        compose.onNodeWithText("EP 1").performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Premium").assertDoesNotExist()
        // Episode 9 is tappable without a lock, but the stub refuses it. The app shows a toast
        // mentioning Premium and keeps playing episode 1.
        compose.onNodeWithText("9").performClick()
        advance { ShadowToast.getTextOfLatestToast()?.contains("Premium") == true }
        assertEquals("pd:reelbox:3001" to "1", sidEp())
        compose.onNodeWithText("EP 1").assertExists()
    }

    @Test
    fun likeSaveShareMuteAndPlayerOptions() {
        openShort()
        compose.onNodeWithContentDescription("Like").performClick()
        compose.onNodeWithContentDescription("Save to List").performClick()
        // Save to List puts the short's sid in the local watchlist.
        assertTrue(AppDataStore(context).isInWatchlist("pd:reelbox:3001"))
        compose.onNodeWithContentDescription("Share").performClick()
        scenario.onActivity {
            // The share action starts a chooser. Its EXTRA_INTENT carries the shared text.
            val chooser = shadowOf(it).nextStartedActivity
            @Suppress("DEPRECATION")
            val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
            // The sid appears URL-encoded in the link, with each ":" written as %3A, followed by
            // the current episode.
            assertTrue(text, text.contains("watch?sid=pd%3Areelbox%3A3001") && text.contains("ep=1"))
        }
        compose.onNodeWithContentDescription("Audio").performClick()
        compose.waitForIdle()
        // The Audio button mutes by setting the player's volume to 0.
        assertEquals(0f, player()!!.volume)
        compose.onNodeWithContentDescription("Player options").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Double-tap to skip 10s").performClick()
        compose.waitForIdle()
        // Tapping the option switches the stored double-tap seek setting to false.
        assertFalse(AppDataStore(context).doubleTapSeek())
    }

    @Test
    fun nowPlayingNotificationPausesAndLeavingEntersPip() {
        openShort()
        val nm = context.getSystemService(NotificationManager::class.java)
        // Waits until a notification with a Pause action has been posted.
        advance { shadowOf(nm).allNotifications.any { n -> n.actions?.any { it.title == "Pause" } == true } }
        // The daily check may have posted beside it: the now-playing one is the one with the Pause action.
        val pause = shadowOf(nm).allNotifications.flatMap { it.actions?.toList().orEmpty() }.first { it.title == "Pause" }
        // Leaving the app while it plays enters PiP.
        assertTrue(PipController.autoEnter)
        // callActivityOnUserLeaving reproduces the user leaving the app, which is what triggers
        // auto-enter into PiP.
        scenario.onActivity { androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
        scenario.onActivity { assertTrue(it.isInPictureInPictureMode) }
        // Fires the Pause action directly. savedIntent is the intent wrapped by the PendingIntent,
        // handed to a fresh receiver.
        NowPlayingReceiver().onReceive(context, shadowOf(pause.actionIntent).savedIntent)
        compose.waitForIdle()
        assertFalse(player()!!.playWhenReady)
        // Auto-enter follows playback: off while paused.
        assertFalse(PipController.autoEnter)
    }
}
