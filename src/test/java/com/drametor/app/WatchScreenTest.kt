package com.drametor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.player.NowPlayingReceiver
import com.drametor.app.player.PipController
import com.drametor.app.testing.StubServer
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
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WatchScreenTest {
    /**
     * The empty rule launches nothing itself: it attaches to the activity that ActivityScenario
     * starts, and its mainClock is the clock that step() and the tests advance by hand.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A new AppDataStore over the application context on every access, so each read after
     * scenario.close() goes through a fresh instance.
     */
    private val store get() = AppDataStore(context)
    /**
     * Set only by open(); a test that opens twice reassigns it, so tearDown closes only the latest
     * launch.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private val movie = "sid=5100000000000007919&dp=iron-harbor-001&title=Iron%20Harbor"
    /**
     * Season 1 episode 1; tests later look for "se=1&ep=1" or "se=1&ep=2" in the player's media
     * URI to tell which episode is loaded.
     */
    private val series = "sid=5100000000000071271&dp=winter-tea-house-009&title=Winter%20Tea%20House&se=1&ep=1"

    @Before
    fun setUp() = StubServer.use()

    /**
     * isInitialized guards tests that fail before open(); any exception from close is swallowed so
     * it cannot replace the test's own outcome.
     */
    @After
    fun tearDown() { if (::scenario.isInitialized) runCatching { scenario.close() } }

    private fun open(query: String) {
        // setClass targets MainActivity directly, so the launch does not depend on intent-filter
        // resolution of the drametor scheme.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("drametor://watch?$query")).setClass(context, MainActivity::class.java)
        scenario = ActivityScenario.launch(intent)
    }

    /** 100 ms of the screen's clock and of the main looper's. */
    private fun step() {
        compose.mainClock.advanceTimeBy(100)
        // Compose effects wait on mainClock while Handler posts and the player's callbacks wait on
        // the looper, so advancing only one clock would stall the other half of the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Advances the fake clock in 100 ms steps (at least 30 s of it and 30 s of real time) until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        var steps = 0
        // The loop stops only when at least 300 steps have run and 30 s of real time have passed;
        // at 20 ms per iteration, 300 steps take about 6 s, so the loop goes on to roughly 1500
        // steps. The 5 ms sleep gives real time to threads outside the looper, such as network
        // loads.
        while (steps++ < 300 || System.currentTimeMillis() < end) {
            // The condition is checked before any step, so a condition that already holds costs no
            // clock time.
            if (cond()) return
            step()
            Thread.sleep(5)
        }
        // On timeout, the player's state and the full unmerged semantics tree are printed before
        // the failure. runCatching covers the case where no PlayerView exists yet.
        println("DBG " + runCatching { player().let { "${it.playbackState} ${it.playerError} ${uri(it)} pos=${it.currentPosition} buf=${it.bufferedPosition} loading=${it.isLoading} pwr=${it.playWhenReady} dur=${it.duration}" } })
        println("DBG " + compose.onRoot(useUnmergedTree = true).printToString(99))
        throw AssertionError("condition not met")
    }

    private fun playerView(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

    private fun player(): Player {
        var found: Player? = null
        // Runs on the main thread through onActivity. found!! throws if no PlayerView or player is
        // present, which is why callers that wait for the player wrap this call in runCatching.
        scenario.onActivity { found = playerView(it.window.decorView)?.player }
        return found!!
    }

    /** The stream has loaded; the stand-in's short stream may already have played to its end. */
    private fun playing(): Player {
        // A throw from player() counts as false here, so this keeps waiting until the activity has
        // a PlayerView with a player.
        until { runCatching { player().playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }.getOrDefault(false) }
        return player()
    }

    /**
     * Substring match, so shown("Repeat") is also true while "Repeat ∞" is on screen.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun cd(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * A missing item gives the string "null", so contains and endsWith checks fail instead of
     * throwing.
     */
    private fun uri(p: Player) = p.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun opensADeepLinkAndPlaysThePreferredQuality() {
        open(movie)
        val p = playing()
        // With no quality chosen, the loaded URI must end in r=720.
        assertTrue(uri(p), uri(p).contains("sid=5100000000000007919") && uri(p).endsWith("r=720"))
        compose.onNodeWithText("Iron Harbor").assertExists()
        // The whole film: a movie stream of two minutes or less counts as not released.
        assertTrue("${p.duration}", p.duration > 120_000)
    }

    @Test
    fun anUnreleasedMovieSaysSo() {
        open("sid=5100000000000237570&dp=orbit-of-two-030&title=Orbit%20of%20Two")
        until { shown("This title has not been released yet — full movie is unavailable.") }
    }

    @Test
    fun resumesAPartlyWatchedTitleAndSavesProgressOnLeaving() {
        // Seeds a history entry at 3 000 ms for this sid, which the screen should resume from.
        store.saveProgress("5100000000000007919", "iron-harbor-001", "Iron Harbor", "", null, null, 3_000, 6_000)
        open(movie)
        val p = playing()
        assertTrue("${p.currentPosition}", p.currentPosition >= 3_000)
        until { p.currentPosition > 4_000 }
        // The screen reads the position every 200 ms of its clock; the player's own clock may run ahead.
        compose.mainClock.advanceTimeBy(400)
        scenario.close()
        val saved = store.getHistory().first { it.sid == "5100000000000007919" }
        // Above 3 500 ms, the saved value can only have come from the screen saving on close, not
        // from the 3 000 ms seed.
        assertTrue("${saved.positionMs}", saved.positionMs > 3_500)
    }

    @Test
    fun aGatedEpisodeAsksForPremiumWithASubscribeButton() {
        open("sid=5100000000000063352&dp=seoul-switchback-008&title=Seoul%20Switchback&se=1&ep=3")
        until { shown("requires VIP") }
        compose.onNodeWithText("Subscribe").assertExists()
    }

    @Test
    fun theTitleOnlyLoadDoesNotPlayOverTheGatedEpisodeOfALink() {
        // The first, title-only load waits on its permit, so its answer lands after the gate.
        StubServer.post("_stub/set", """{"slow": {"/resolve/permit": 3}}""")
        open("sid=5100000000000063352&dp=seoul-switchback-008&title=Seoul%20Switchback&se=1&ep=3")
        until { shown("Season 1 Episode 3 requires VIP") }
        // Unless cancelled, its answer lands within a second of the permit's three.
        repeat(60) { step(); Thread.sleep(100) }
        assertTrue(shown("Season 1 Episode 3 requires VIP") && shown("S1:E3"))
        // No media item means the late title-only answer never loaded a stream.
        assertEquals(null, player().currentMediaItem)
    }

    @Test
    fun aFailingStreamIsRetriedOnceThenShowsTheErrorAndRetryReloadsIt() {
        // /stream answers 404 for the next 50 requests, more than the single automatic retry uses
        // up.
        StubServer.post("_stub/fail", """{"path":"/stream","status":404,"times":50}""")
        open(movie)
        until { shown("Reconnecting…") }
        until { shown("The video server refused this stream (it may be busy). Pull back and try another.") }
        // Clearing the failure before pressing Retry lets the reload succeed. playing() then waits
        // for READY or ENDED, and the error must be null.
        StubServer.post("_stub/reset", "{}")
        compose.onNodeWithContentDescription("Retry").performClick()
        assertEquals(null, playing().playerError)
    }

    /**
     * The movie, paused by the test whenever it is ready, so that seeks land where they are sent. Here the player runs
     * far ahead of the clock, so the pause leaves it somewhere in the film (or Repeat ∞ starts it again, and it is
     * paused again), but there it stays.
     */
    private fun pausedMovie(): Player {
        open(movie)
        until { runCatching { player() }.isSuccess }
        val p = player()
        scenario.onActivity {
            // Added on the main thread, where the player expects its calls. The listener pauses at
            // every move to READY, including the one after a Repeat ∞ restart.
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) p.pause() }
            })
            // The listener sees only later transitions, so a player that is already READY is
            // paused here directly.
            if (p.playbackState == Player.STATE_READY) p.pause()
        }
        until { p.playbackState == Player.STATE_READY && !p.playWhenReady }
        return p
    }

    @Test
    fun seekButtons() {
        val p = pausedMovie()
        compose.onNodeWithText("-10s").performClick()
        val back = p.currentPosition
        compose.onNodeWithText("+10s").performClick()
        // While paused, the position moves only by the seek, so +10s adds exactly 10 000 ms.
        assertEquals(back + 10_000, p.currentPosition)
        compose.onNodeWithText("-10s").performClick()
        assertEquals(back, p.currentPosition)
        // Not before the start.
        repeat(15) { compose.onNodeWithText("-10s").performClick() }
        assertEquals(0L, p.currentPosition)
    }

    @Test
    fun qualityAndSpeedChipsSwitchTheStream() {
        open(movie)
        val p = playing()
        compose.onNodeWithText("1080p").performClick()
        until { uri(p).endsWith("r=1080") }
        compose.onNodeWithText("1.5x").performClick()
        // Checked right after the click with no until(): performClick returns only once Compose is
        // idle.
        assertEquals(1.5f, p.playbackParameters.speed)
    }

    @Test
    fun autoNextAtTheEndOfAnEpisode() {
        open(series)
        val p = playing()
        assertTrue(uri(p), uri(p).contains("se=1&ep=1"))
        // Episode 1 plays to its end and episode 2 follows.
        until { uri(p).contains("se=1&ep=2") }
    }

    @Test
    fun lockAndUnlock() {
        open(movie)
        playing()
        showControls()
        compose.onNodeWithContentDescription("Lock").performClick()
        // Exactly one Unlock node must be present after locking, alongside the absence of Lock.
        until { !cd("Lock") && compose.onAllNodesWithContentDescription("Unlock").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Unlock").performClick()
        until { cd("Lock") }
    }

    @Test
    fun fullscreenAndBackOutOfIt() {
        open(movie)
        playing()
        showControls()
        compose.onNodeWithContentDescription("Fullscreen").performClick()
        // Entering fullscreen hides the seek row; the +10s text disappearing marks the switch.
        until { !shown("+10s") }
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation) }
        compose.onNodeWithContentDescription("Back").performClick()
        until { shown("+10s") }
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
    }

    @Test
    fun pickingAnEpisodeOrASeasonPlaysIt() {
        // A minute-long stream sent at 100 kB/s: episode 2 is still playing (its end would move on) when Season 2 is picked.
        StubServer.post("_stub/set", """{"stream_seconds": 60, "stream_bps": 100000}""")
        open(series)
        val p = playing()
        until { shown("E2") }
        compose.onNodeWithText("E2").performClick()
        // Waits for both the episode 2 URI and a loaded state before Season 2 is picked.
        until { uri(p).contains("se=1&ep=2") && p.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        // Season 2 starts at its first episode, which (past S1 E2, without VIP) asks for VIP.
        compose.onNodeWithText("Season 2").performClick()
        until { shown("S2:E1") && shown("Season 2 Episode 1 requires VIP") }
    }

    private fun tag(t: String) = compose.onNodeWithTag(t)

    /**
     * The controls hide themselves 6 s after the last touch while playing; a tap on the picture brings them back.
     * Their bottom bar (Previous, the pills, the progress bar) also waits for a stream, which a series loads twice.
     */
    private fun showControls() {
        // Taps only when Lock is absent, so controls that are already visible are not touched.
        if (!cd("Lock")) tag("watch-surface").performTouchInput { click(percentOffset(0.5f, 0.5f)) }
        until { cd("Lock") && cd("Previous") }
    }

    @Test
    fun doubleTapSwipeAndTheProgressBarSeek() {
        val p = pausedMovie()
        showControls()
        // The 150 s film: a tap near the bar's start lands early in it.
        tag("watch-progress").performTouchInput { click(percentOffset(0.1f, 0.5f)) }
        // 10% of a 150 s bar is 15 s, which falls inside the 1–30 s window.
        until { p.currentPosition in 1L..30_000L }
        // Double tap on the left half goes back 10 s; a swipe over half the picture's width moves about half the film.
        // Both at the left edge, beside the menu pills that sit over the picture.
        val tapped = p.currentPosition
        tag("watch-surface").performTouchInput { doubleClick(percentOffset(0.02f, 0.45f)) }
        // maxOf keeps the expectation at 0 near the start: from 8 000 ms, the expected position is
        // 0, not -2 000 ms.
        until { p.currentPosition == maxOf(0L, tapped - 10_000) }
        val back = p.currentPosition
        tag("watch-surface").performTouchInput { swipe(percentOffset(0.02f, 0.45f), percentOffset(0.52f, 0.45f)) }
        // Half the width of a 150 s film is about 75 s, so the window is 50–100 s past the start
        // point.
        until { p.currentPosition in back + 50_000..back + 100_000 }
        tag("watch-progress").performTouchInput { click(percentOffset(0.5f, 0.5f)) }
        // The middle of the 150 s bar is 75 s, inside the 67.5–94.5 s window.
        until { p.currentPosition in 67_500L..94_500L }
        tag("watch-progress").performTouchInput { swipe(percentOffset(0.1f, 0.5f), percentOffset(0.8f, 0.5f)) }
        // A swipe on the bar lands where it ends: 80% of 150 s is 120 s, inside 112.5–139.5 s. Its
        // 70% length alone, 105 s, would fall outside that window.
        until { p.currentPosition in 112_500L..139_500L }
    }

    @Test
    fun subtitlesAndCaptionLanguagePickTheirTrack() {
        open(movie)
        val p = playing()
        // The first subtitle configuration of the loaded item, or "null" when there is none.
        fun subtitle() = p.currentMediaItem?.localConfiguration?.subtitleConfigurations?.firstOrNull()?.uri.toString()
        showControls()
        compose.onNodeWithText("Subs").performClick()
        until { shown("Subtitles") }
        compose.onNodeWithText("fr").performClick()
        // Picking fr reloads the item with the fr.vtt caption file and shows the CC label.
        until { subtitle().endsWith("/fr.vtt") && shown("CC") }
        showControls()
        compose.onNodeWithText("Audio").performClick()
        until { shown("Audio track") }
        compose.onNodeWithText("en").performClick()
        // Choosing the en audio track must also move the captions to en.vtt.
        until { subtitle().endsWith("/en.vtt") }
    }

    /** Episode 1 on a minute-long stream sent at 100 kB/s, so it is still playing when repeat is switched off. */
    private fun seriesWithRepeatOff(): Player {
        StubServer.post("_stub/set", """{"stream_seconds": 60, "stream_bps": 100000}""")
        open(series)
        val p = playing()
        showControls()
        compose.onNodeWithText("Repeat ∞").performClick()
        // The !shown check is needed because shown() matches substrings, so "Repeat" alone also
        // matches "Repeat ∞".
        until { shown("Repeat") && !shown("Repeat ∞") }
        return p
    }

    @Test
    fun withRepeatOffAnEpisodeStopsAtItsEnd() {
        val p = seriesWithRepeatOff()
        until { p.playbackState == Player.STATE_ENDED }
        // Two more seconds on both clocks after the end; the item must still be episode 1.
        repeat(20) { step() }
        assertTrue(uri(p), uri(p).contains("se=1&ep=1"))
    }

    @Test
    fun repeatOneReplaysTheEpisode() {
        val p = seriesWithRepeatOff()
        var ends = 0
        scenario.onActivity { p.addListener(object : Player.Listener {
            // Counts every move to ENDED. Two counts mean the episode ended, was replayed, and
            // ended again.
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) ends++ }
        }) }
        // From plain Repeat, one click moves the label to Repeat 1.
        compose.onNodeWithText("Repeat").performClick()
        until { shown("Repeat 1") }
        until { ends >= 2 }
        assertTrue(uri(p), uri(p).contains("se=1&ep=1"))
    }

    /**
     * The screen's sleep timer and controls timeout read System.currentTimeMillis; instrumented, it follows the fake clock.
     * The player plays as fast as it reads here: a slowly sent stream keeps it from ending before the timer.
     */
    @Test
    @Config(instrumentedPackages = ["com.drametor.app.ui.watch"])
    fun sleepTimerPausesPlayback() {
        StubServer.post("_stub/set", """{"stream_seconds": 60, "stream_bps": 20000}""")
        open(series)
        val p = playing()
        showControls()
        compose.onNodeWithText("Sleep").performClick()
        until { shown("Sleep timer") }
        compose.onNodeWithText("10 min").performClick()
        until { shown("Sleep in") }
        assertTrue(p.playWhenReady)
        var seconds = 0
        // Each iteration advances both clocks by one second. The short-circuit leaves seconds
        // equal to the number of seconds advanced, capped at 700.
        while (!shown("Sleep timer ended playback") && seconds++ < 700) {
            compose.mainClock.advanceTimeBy(1_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        // The 10 min timer is 600 s, allowing up to 5 s of lag before the message appears.
        assertTrue("$seconds", seconds in 600..605)
        assertFalse(p.playWhenReady)
    }

    @Test
    @Config(instrumentedPackages = ["com.drametor.app.ui.watch"])
    fun controlsHideAfterAWhileAndShowOnTap() {
        // A two-minute stream sent at full speed keeps it playing, not waiting for data, while the controls time out.
        StubServer.post("_stub/set", """{"stream_seconds": 120}""")
        open(series)
        playing()
        showControls()
        // Waiting for the Pause description confirms playback is running before the controls'
        // timeout is awaited.
        until { cd("Pause") }
        until { !cd("Lock") }
        tag("watch-surface").performTouchInput { click(percentOffset(0.5f, 0.5f)) }
        until { cd("Lock") }
    }

    @Test
    fun fitModeIsPickedFromItsMenuAndSaved() {
        open(movie)
        playing()
        showControls()
        compose.onNodeWithText("Fit").performClick()
        until { shown("Screen fit") }
        compose.onNodeWithText("Zoom").performClick()
        until { shown("Zoom") && !shown("Screen fit") }
        assertEquals("zoom", store.videoFitMode())
        // The PlayerView itself must switch to RESIZE_MODE_ZOOM, in addition to the stored "zoom".
        scenario.onActivity { assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView(it.window.decorView)!!.resizeMode) }
    }

    @Test
    fun nextAndPreviousEpisodeButtons() {
        // Auto-next off: a quickly ended episode 2 stays put instead of moving on to a locked one.
        store.setAutoNextEpisode(false)
        open(series)
        val p = playing()
        showControls()
        compose.onNodeWithContentDescription("Next").performClick()
        until { uri(p).contains("se=1&ep=2") }
        showControls()
        compose.onNodeWithContentDescription("Previous").performClick()
        until { uri(p).contains("se=1&ep=1") }
        // The switch cleared the suggestions; they load again for the episode.
        until { runCatching { compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("Paper Lanterns")) }.isSuccess }
    }

    @Test
    fun watchlistShareAndHandOff() {
        open(movie)
        playing()
        compose.onNodeWithText("Save").performClick()
        until { shown("Saved") }
        assertTrue(store.getWatchlist().any { it.sid == "5100000000000007919" })
        compose.onNodeWithText("Saved").performClick()
        until { shown("Save") && !shown("Saved") }
        // Tapping Saved removes the title from the stored watchlist again.
        assertTrue(store.getWatchlist().none { it.sid == "5100000000000007919" })

        compose.onNodeWithText("Share").performClick()
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            // The share chooser carries the SEND intent in EXTRA_INTENT; the text must hold the
            // title's sid and dp query.
            val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, sent.action)
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("sid=5100000000000007919&dp=iron-harbor-001"))
        }
        compose.onNodeWithText("Open Website", substring = true).performClick()
        scenario.onActivity {
            val link = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            // Open Website starts a VIEW intent whose data ends with the start parameter built
            // from the dp value.
            assertTrue("${link.data}", link.data.toString().endsWith("start=dl_iron-harbor-001"))
        }
    }

    @Test
    fun relatedTitlesShowSwitchTabsAndOpen() {
        open(movie)
        playing()
        // Scrolls the vertical list until a node with the title is reachable, retrying while the
        // list loads.
        fun scrollTo(title: String) = until {
            runCatching { compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(title)) }.isSuccess
        }
        scrollTo("Clockwork Ronin")
        fun left(title: String) = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.left
        // Left edges compare the horizontal order: the default tab puts Seoul Switchback first,
        // and the Popular tab must reverse the two.
        assertTrue(left("Seoul Switchback") < left("Clockwork Ronin"))
        compose.onNodeWithText("Popular").performClick()
        scrollTo("Clockwork Ronin")
        assertTrue(left("Clockwork Ronin") < left("Seoul Switchback"))
        compose.onNodeWithText("Clockwork Ronin").performClick()
        // runCatching covers the moment when no player is found while the new title opens.
        until { runCatching { uri(player()).contains("sid=5100000000000134623") }.getOrDefault(false) }
    }

    @Test
    fun downloadWithVipThenPlayOfflineAndDelete() {
        StubServer.setVip(context)
        // Grants every permission PermissionHelper lists before the download starts.
        shadowOf(context as android.app.Application).grantPermissions(*com.drametor.app.data.util.PermissionHelper.requiredPermissions().toTypedArray())
        open(movie)
        playing()
        compose.onNodeWithText("Download").performClick()
        until { shown("Offline") }
        scenario.close()
        // Points the app at a port where nothing answers, so the reopened movie can only play from
        // the local file.
        StubServer.use(up = false)
        open(movie)
        val p = playing()
        assertTrue(uri(p), uri(p).startsWith("file:"))
        compose.onNodeWithText("Offline").performClick()
        until { shown("Delete offline copy?") }
        compose.onNodeWithText("Delete").performClick()
        until { shown("Download") }
        // After the delete, DownloadCenter has no file for the movie.
        assertEquals(null, com.drametor.app.data.download.DownloadCenter.fileFor("5100000000000007919", null, null))
    }

    @Test
    fun withoutVipALockedEpisodesDownloadOpensSubscription() {
        open("sid=5100000000000063352&dp=seoul-switchback-008&title=Seoul%20Switchback&se=1&ep=3")
        until { shown("requires VIP") }
        compose.onNodeWithText("Download").performClick()
        // Without VIP, Download on a locked episode leads to the plan screen rather than a
        // download.
        until { shown("Choose a Plan") }
    }

    @Test
    fun pipEntersOnLeavingTheAppAndIsOffAfterTheScreen() {
        open(movie)
        playing()
        until { PipController.autoEnter }
        // Delivers the user-leaving callback a Home press would send, which with autoEnter set
        // should put the activity into picture-in-picture.
        scenario.onActivity { androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
        scenario.onActivity { assertTrue(it.isInPictureInPictureMode) }
        scenario.close()
        // Closing the screen must clear the auto-enter flag.
        assertFalse(PipController.autoEnter)
    }

    @Test
    fun nowPlayingNotificationShowsTheTitleAndItsActionsPauseAndPlay() {
        open(movie)
        val p = playing()
        val nm = context.getSystemService(NotificationManager::class.java)
        // Looks up the posted notification by its title extra.
        fun nowPlaying() = shadowOf(nm).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "Iron Harbor" }
        until { nowPlaying() != null }
        // Swiping it away pauses; its toggle plays again.
        NowPlayingReceiver().onReceive(context, shadowOf(nowPlaying()!!.deleteIntent).savedIntent)
        until { !p.playWhenReady }
        // The first action's Intent is delivered the same way and must resume playback.
        NowPlayingReceiver().onReceive(context, shadowOf(nowPlaying()!!.actions[0].actionIntent).savedIntent)
        until { p.playWhenReady }
    }
}
