/*
 * Launches MainActivity under Robolectric against StubServer and checks the Me tab: the profile
 * header and VIP card, sign-out and sign-in, watchlist and history tiles, settings rows, help and
 * share intents, permission handling and the movie request dialog. The Compose rule runs effects
 * on a StandardTestDispatcher, and until idles Robolectric's main looper on every poll so work
 * posted there also runs. openMe launches the activity, taps Me, then drains any activity starts
 * made on the way, so that started later returns only the intent a tap produced. Sign-in state and
 * stored data are written straight to SharedPreferences and AppDataStore before launch.
 */
package com.drametor.app

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.SavedMovie
import com.drametor.app.data.util.PermissionHelper
import com.drametor.app.testing.StubServer
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.shadows.ShadowToast

// Tall enough that the whole Me list sits above the bottom bar, so taps land on the rows.
@Config(qualifiers = "w360dp-h1400dp")
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use builds a fresh AppDataStore over the current application context.
     */
    private val store get() = AppDataStore(context)

    @Before
    fun setUp() = StubServer.use()

    private fun openMe(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario ->
            compose.waitForIdle()
            compose.onNodeWithText("Me").performClick()
            compose.waitForIdle()
            // Each call to nextStartedActivity removes one recorded start, so the loop empties the
            // queue.
            scenario.onActivity { while (shadowOf(it).nextStartedActivity != null) Unit }
        }

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** The app's coroutines run on the clock's frames, and what they post runs on the main looper, as on a device. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    private fun waitForToast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** The Me list is lazy: rows below the fold exist only once scrolled to. */
    private fun row(text: String): SemanticsNodeInteraction {
        // The first node able to scroll to a node is taken to be the Me list.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    private fun signIn(name: String, email: String) {
        // commit writes synchronously, so the signed-in state is stored before the activity reads
        // it.
        context.getSharedPreferences("drametor_auth", Context.MODE_PRIVATE).edit()
            .putBoolean("signed_in", true).putString("name", name).putString("email", email).putLong("user_id", 7L).commit()
    }

    private fun started(scenario: ActivityScenario<MainActivity>): Intent {
        var next: Intent? = null
        scenario.onActivity { next = shadowOf(it).nextStartedActivity }
        // The !! fails the test when the tap started no activity.
        return next!!
    }

    @Test
    fun meShowsHeaderAndVipCardWhoseButtonOpensSubscription() {
        signIn("Ada Viewer", "ada@example.com")
        openMe()
        waitFor("Ada Viewer")
        compose.onNodeWithText("ada@example.com").assertExists()
        // A signed-in user without VIP sees the FREE badge and the Upgrade button.
        compose.onNodeWithText("FREE").assertExists()
        compose.onNodeWithText("Upgrade").assertExists()
        compose.onNodeWithText("Alta VIP Membership").performClick()
        until { StubServer.lastQuery("/premium/plans") != null } // the subscription screen asks for its plans
    }

    @Test
    fun vipSetByTheAppShowsUntilTheStandInAnswersNotPremium() {
        // Status call fails: the VIP kept in the store stays.
        StubServer.setVip(context)
        StubServer.use(up = false)
        // use closes this scenario before the server is brought back and Me is opened again.
        openMe().use {
            waitFor("Alta VIP Member")
            compose.onNodeWithText("ACTIVE").assertExists()
            assertTrue(store.isVip())
        }

        // The stand-in answers "not premium": the local VIP is cleared.
        StubServer.use()
        openMe()
        waitFor("Alta VIP Membership")
        compose.onNodeWithText("Upgrade").assertExists()
        // The server's "not premium" answer is expected to overwrite the stored VIP flag.
        assertFalse(store.isVip())
    }

    @Test
    fun signOutClearsTheSessionAndSignInSaysThereIsNoCredential() {
        signIn("Ada Viewer", "ada@example.com")
        openMe()
        waitFor("Ada Viewer")
        compose.onNodeWithText("Sign out").performClick()
        waitFor("Sign in with Google")
        compose.onNodeWithText("Ada Viewer").assertDoesNotExist()
        // Sign-out must clear the stored session as well as the header.
        assertFalse(GoogleAuth.load(context).signedIn)

        compose.onNodeWithText("Sign in with Google").performClick()
        // Under Robolectric no account is available, so sign-in is expected to report that and
        // stay signed out.
        waitFor("No Google account on this device", substring = true)
        assertFalse(GoogleAuth.load(context).signedIn)
    }

    @Test
    fun watchlistAndHistoryTilesOpenTitlesAndClearHistory() {
        store.toggleWatchlist(SavedMovie(sid = "5100000000000007919", dp = "iron-harbor-001", title = "Iron Harbor"))
        store.saveProgress("5100000000000015838", "the-quiet-orchard-002", "The Quiet Orchard", "", null, null, 60_000L, 600_000L)
        val scenario = openMe()
        // onFirst handles the title appearing on more than one tile.
        compose.onAllNodesWithText("Iron Harbor").onFirst().performClick()
        until { StubServer.lastQuery("/mbdetail")?.optString("sid") == "5100000000000007919" } // the watch screen loads its detail

        // Back returns from the watch screen to Me, where the History tile is tapped next.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("History")
        compose.onNodeWithText("History").performClick()
        waitFor("The Quiet Orchard")
        compose.onNodeWithText("Clear history").performClick()
        waitFor("No watch history yet")
        // Clearing must empty the store, not only the list on screen.
        assertTrue(store.getHistory().isEmpty())

        compose.onNodeWithText("Offline").performClick()
        waitFor("No downloads yet")
    }

    @Test
    fun settingsRowsSaveNotificationsClearCacheAndShowTheStandInVersion() {
        // The server will report version 9.9.9, code 99, when the app checks for updates.
        StubServer.post("_stub/set", """{"version_code": 99, "version_name": "9.9.9"}""")
        openMe()
        row("Daily notifications").performClick()
        compose.waitForIdle()
        // The test expects the single tap to leave daily notifications turned off.
        assertFalse(store.isDailyNotificationEnabled())

        row("Clear cache").performClick()
        waitForToast("Image & temporary cache cleared!")

        // The stand-in's newer version is fetched in the background (its APK download queued).
        row("Check for updates").performClick()
        val dm = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The check and the download run in the background, so this polls until exactly one
        // download has been queued.
        until { dm.requestCount == 1 }
        // Request id 0 is the first one queued, and its title is built from the reported version
        // name.
        assertEquals("DrameTor v9.9.9", shadowOf(dm.getRequest(0L)).title)
    }

    @Test
    fun helpLinksAndShareStartTheirIntents() {
        val scenario = openMe()
        // Each help row is expected to start an ACTION_VIEW intent carrying its own URL.
        for ((label, url) in listOf(
            "Telegram community" to "https://t.me/example_chat", "Telegram channel" to "https://t.me/example_channel",
            "Telegram bot" to "https://t.me/example_bot", "WhatsApp channel" to "https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID",
        )) {
            row(label).performClick()
            compose.waitForIdle()
            val i = started(scenario)
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals(url, i.dataString)
        }
        row("Share the app").performClick()
        compose.waitForIdle()
        val chooser = started(scenario)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The older, untyped getParcelableExtra reads the Intent wrapped inside the chooser.
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
    }

    @Test
    fun permissionsRowAsksOnlyForWhatIsMissing() {
        // Notifications are granted in advance, so the row should ask only for the permissions
        // still missing.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = openMe()
        // Not asked yet (the start-up request is forgotten): the row asks the system for the rest.
        context.getSharedPreferences("drametor_permissions", Context.MODE_PRIVATE).edit().clear().commit()
        row("Permissions").performClick()
        compose.waitForIdle()
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertTrue(asked.requestCode != 101)
            // Only the two media permissions are requested, because notifications were already
            // granted.
            assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO), asked.requestedPermissions.toList())
        }
    }

    @Test
    fun permissionsRowSendsBlockedOnesToSettingsAndReportsAllGranted() {
        // Nothing is granted, and start-up has already asked once.
        val scenario = openMe()
        // Asked at start-up and not granted, with no rationale: only Settings can turn them on.
        row("Permissions").performClick()
        compose.waitForIdle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(scenario).action)

        // Once every required permission is granted, the same row reports that instead of starting
        // anything.
        shadowOf(context as Application).grantPermissions(*PermissionHelper.requiredPermissions().toTypedArray())
        row("Permissions").performClick()
        waitForToast("All permissions are already granted")
    }

    /**
     * Robolectric leaves each window "app-invisible" (a device's window manager shows it), so it never draws;
     * Compose serves a dialog's relayout requests (its text fields make some) only in a draw, and would wait forever.
     */
    private fun showWindows() {
        val windows = WindowManagerGlobal.getInstance()
        // Marks every root window visible so that its view tree draws, then idles the main looper
        // to process that.
        windows.viewRootNames.forEach { (windows.getRootView(it).parent as ViewRootImpl).dispatchAppVisibility(true) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun requestAMovieSendsTitleAndNotesToTheStandInAndNeedsATitle() {
        openMe()
        // A slow answer resumes the send between frames, where only the rule's effect dispatcher keeps it on the main thread.
        StubServer.post("_stub/set", """{"slow": {"/app/request": 1}}""")
        row("Request a movie").performClick()
        // Frames are stepped by hand only while the dialog opens. autoAdvance is switched back on
        // afterwards so typing and clicks proceed normally.
        compose.mainClock.autoAdvance = false
        // The click's effects run on the clock's frames; the dialog's window is added on the main looper.
        repeat(2) {
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Must run after the frames above have added the dialog's window; otherwise there is no
        // dialog window to mark visible.
        showWindows()
        compose.mainClock.autoAdvance = true
        // Send stays disabled while the title field is empty.
        compose.onNodeWithText("Send Request").assertIsNotEnabled()
        compose.onNodeWithText("Movie or series title").performTextReplacement("Dune Part Two")
        compose.onNodeWithText("Notes (optional)", substring = true).performTextReplacement("2024")
        compose.onNodeWithText("Send Request").assertIsEnabled().performClick()
        waitForToast("🎬 Request sent to admins! We'll add it soon.")
        // StubServer records each request it received, so the first entry holds what the dialog
        // sent.
        val sent = StubServer.state().getJSONArray("requests").getJSONObject(0)
        assertEquals("Dune Part Two", sent.getString("title"))
        assertEquals("2024", sent.getString("notes"))
        // The dialog is expected to close after a successful send, which removes its title field.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Movie or series title").fetchSemanticsNodes().isEmpty() }
    }
}

