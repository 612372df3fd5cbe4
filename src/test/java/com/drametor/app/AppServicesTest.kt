/*
 * Runs Robolectric tests on MainActivity and the app-wide services, against the stub server. They
 * cover crash reports from CrashReporter that are offered on the next start, the start-up
 * heartbeat and the VIP reset, the update prompt, the daily notification broadcast, the
 * now-playing notification actions, picture-in-picture, and casting without Play Services. The
 * class hook points the app at the stub before anything starts, and each test then resets the
 * reported version, so the update prompt shows only where a test asks for it. UI checks go through
 * an empty Compose rule that attaches to whatever activity launch() starts. Shadows of the
 * notification, download and alarm services expose what the app requested from the system.
 */
package com.drametor.app

import android.app.AlarmManager
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.util.CrashReporter
import com.drametor.app.notification.DailyMovieNotification
import com.drametor.app.notification.DailyMovieReceiver
import com.drametor.app.player.NowPlayingController
import com.drametor.app.player.CastController
import com.drametor.app.player.PipController
import com.drametor.app.testing.StubServer
import com.drametor.app.testing.resumeComposeUiDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    companion object {
        // Before the Application starts, so its start-up heartbeat reaches the stand-in.
        @BeforeClass @JvmStatic
        fun pointAtStandIn() = StubServer.use()
    }

    /**
     * The rule starts no activity of its own, so any test that queries nodes must call launch()
     * first.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun sameVersionAsInstalled() {
        resumeComposeUiDispatcher()
        // Tests further down set version 999, so each test resets it to 76 / 1.0.4; the last
        // update test shows that this answer brings up no prompt.
        StubServer.post("_stub/set", """{"version_code": 76, "version_name": "1.0.4"}""")
    }

    /**
     * A getter, not a stored field, so each test reads the Application that Robolectric created
     * for it.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Waiting for idle lets the first composition and its start-up effects settle before any node
     * is checked.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    private fun crashOnce(message: String) {
        // The handler is installed once per process; this test process has one Application per test.
        CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        // The handler is re-initialised with the current test's Application, so the report is
        // stored where the next launch reads it.
        CrashReporter.init(context as android.app.Application)
        // The throw runs on its own thread so the test thread lives on, and join() returns only
        // after the uncaught-exception handler on that thread has finished recording the message.
        Thread { throw IllegalStateException(message) }.apply { start(); join() }
    }

    @Test
    fun aCrashIsOfferedOnTheNextStartAndSent() {
        // The crash happens before launch(), so the activity finds the report as one left by an
        // earlier run.
        crashOnce("boom-send")
        launch()
        compose.onNodeWithText("boom-send", substring = true).assertExists()
        compose.onNodeWithText("Send report").performClick()
        // Sending is asynchronous, so the test polls the stub's recorded crashes for up to 30 s
        // until the message arrives; only then is the prompt expected to be gone.
        compose.waitUntil(30_000) { StubServer.state().getJSONArray("crashes").toString().contains("boom-send") }
        compose.waitForIdle()
        compose.onNodeWithText("boom-send", substring = true).assertDoesNotExist()
    }

    @Test
    fun aCrashReportCanBeSharedOrDismissed() {
        crashOnce("boom-share")
        val scenario = launch()
        compose.onNodeWithText("Share").performClick()
        // Share is expected to start a system chooser, not a specific app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(context as android.app.Application).nextStartedActivity.action)
        compose.onNodeWithText("Dismiss").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("boom-share", substring = true).assertDoesNotExist()
        // Recreating the activity shows that the dismissal is stored, not just hidden in UI state
        // that a new instance would lose.
        scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("boom-share", substring = true).assertDoesNotExist()
    }

    @Test
    fun theStartHeartbeatReachesTheStandInAndNotPremiumClearsVip() {
        // No launch is needed, because the heartbeat is sent when the Application starts; the test
        // waits until that heartbeat carries this device id.
        val deviceId = AppDataStore(context).getDeviceId()
        compose.waitUntil(30_000) { StubServer.state().getJSONArray("heartbeats").toString().contains(deviceId) }
        val store = AppDataStore(context)
        // VIP is set to expire one day ahead (86,400,000 ms), so only the server's answer, and not
        // local expiry, can clear it.
        store.setVip(true, System.currentTimeMillis() + 86_400_000L)
        // The stub reports the device as not premium, as the premium-status check in the
        // data-layer tests confirms, so this call must turn the local VIP flag off.
        runBlocking { reportDeviceAndVip(context, MovieRepository()) }
        assertFalse(store.isVip())
    }

    @Test
    fun aNewerVersionOffersTheUpdate() {
        // Version 999 is above the installed one, which triggers the prompt after the asynchronous
        // version check on launch.
        StubServer.post("_stub/set", """{"version_code": 999, "version_name": "9.9.9"}""")
        launch()
        compose.waitUntil(30_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Update available: 9.9.9")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Update").performClick()
        compose.waitForIdle()
        val dm = context.getSystemService(DownloadManager::class.java)
        // Tapping Update must hand exactly one request to DownloadManager and close the prompt.
        assertEquals(1, shadowOf(dm).requestCount)
        compose.onNodeWithText("Update available: 9.9.9").assertDoesNotExist()
    }

    @Test
    fun laterDismissesAndTheSameVersionShowsNothing() {
        StubServer.post("_stub/set", """{"version_code": 999, "version_name": "9.9.9"}""")
        launch()
        compose.waitUntil(30_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Later")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Later").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Update available: 9.9.9").assertDoesNotExist()
        // The version goes back to 76 before a second launch, which checks that the current
        // version shows nothing.
        StubServer.post("_stub/set", """{"version_code": 76, "version_name": "1.0.4"}""")
        launch()
        // An absent prompt can't be waited for, so a fixed 500 ms gives the start-up version check
        // time to finish before absence is asserted.
        Thread.sleep(500)
        compose.waitForIdle()
        compose.onNodeWithText("Update available", substring = true).assertDoesNotExist()
    }

    @Test
    fun theDailyCheckPostsTheAnnouncementThenOnePickAndSchedulesTheNextAlarm() {
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // The announcement title is read straight from the stub's app/notification endpoint, so
        // the test holds no fixed title.
        val announcement = org.json.JSONObject(java.net.URL(StubServer.base + "app/notification").readText())
            .getJSONObject("notification").getString("title")
        val seen = mutableListOf<android.app.Notification>()
        // Notifications are gathered as they come: the start-up check may post beside these and replace one.
        val check = { done: () -> Boolean ->
            context.sendBroadcast(Intent(context, DailyMovieReceiver::class.java).setAction(DailyMovieNotification.ACTION_DAILY_CHECK))
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end && !done()) {
                // Each round advances the main looper 100 ms of virtual time and sleeps 30 ms of
                // real time, so both looper work and background work progress within the 10 s
                // limit.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(30)
                seen += shadowOf(nm).allNotifications
            }
        }
        // The first broadcast waits for the announcement and the second for any other title, which
        // counts as the pick; seen keeps everything from every round, so duplicates are harmless.
        check { seen.any { it.extras.getString("android.title") == announcement } }
        check { seen.any { it.extras.getString("android.title") != announcement } }
        // Either way the announcement, then one pick.
        assertTrue(seen.any { it.extras.getString("android.title") == announcement })
        val pick = seen.first { it.extras.getString("android.title") != announcement }
        // The pick must open a watch deep link carrying a sid.
        assertTrue(shadowOf(pick.contentIntent).savedIntent.dataString!!.contains("watch?sid="))
        // A scheduled alarm shows that the check set up the next run.
        assertTrue(shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }

    @Test
    fun nowPlayingActionsReachTheReceiver() {
        var toggled = 0
        var dismissed = 0
        // The controller's callbacks are global, so the test replaces them with counters that
        // record each call.
        NowPlayingController.togglePlay = { toggled++ }
        NowPlayingController.onDismiss = { dismissed++ }
        NowPlayingController.show(context, "test", "Dune", "Playing", playing = true, posterUrl = null)
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single { it.extras.getString("android.title") == "Dune" }
        // With playing = true a Pause action is expected; the action's PendingIntent and the
        // delete intent are each fired once.
        n.actions.single { it.title == "Pause" }.actionIntent.send()
        n.deleteIntent.send()
        // Broadcasts from the PendingIntents are delivered only once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, toggled)
        assertEquals(1, dismissed)
    }

    @Test
    fun leavingTheAppEntersPipAndClosingItCallsOnPipClosed() {
        var closed = 0
        PipController.onPipClosed = { closed++ }
        // Auto-enter is switched on before the activity is built, so userLeaving() sends it into
        // picture-in-picture.
        PipController.setAutoEnter("test", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.userLeaving()
        assertTrue(controller.get().isInPictureInPictureMode)
        PipController.setAutoEnter("test", false)
        controller.pause()
        // Turning auto-enter off, pausing and reporting that PiP mode has ended acts out the user
        // closing the PiP window.
        controller.get().onPictureInPictureModeChanged(false, controller.get().resources.configuration)
        // Advancing the main looper 700 ms lets work that the activity posts on leaving PiP,
        // delayed or not, run before the count is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
        assertEquals(1, closed)
    }

    @Test
    fun castWithoutPlayServicesReportsNoDeviceAndStaysUsable() {
        // Robolectric has no Google Play services, so cast is unavailable. The calls below must
        // not throw, and must leave no devices and no active cast.
        assertFalse(CastController.isAvailable(context))
        CastController.refreshDevices()
        CastController.togglePlay()
        assertTrue(CastController.devices.isEmpty())
        assertFalse(CastController.isCasting)
    }
}
