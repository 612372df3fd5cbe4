/*
 * Runs Robolectric UI tests on MainActivity's navigation shell against the stub server. They cover
 * bottom-tab routing, deep links and shared text that resolve to routes, a handled link that is
 * not followed again after recreation, a link delivered to the running activity, and the dialog
 * for permissions Android will no longer prompt for. Each test starts the activity through
 * launch(), which forces MainActivity onto any intent it is given. It then tells which route it
 * reached by a text that only that screen shows.
 */
package com.drametor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.util.PermissionHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import com.drametor.app.testing.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The stub is selected before every test, so each launch talks to it from the start.
     */
    @Before
    fun setUp() = StubServer.use()

    /**
     * setClass overrides any target, so bare VIEW or SEND intents built in the tests still start
     * MainActivity, as a system dispatch would.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java)).also { compose.waitForIdle() }

    @Test
    fun startsOnHomeAndTabsChangeTheRoute() {
        launch()
        compose.onNodeWithText("For You").assertExists()
        // Automatic clock advance is turned off so the loop below decides how much virtual time
        // passes.
        compose.mainClock.autoAdvance = false
        // Each pair holds a tab label and a text unique to its screen; Movies comes last to check
        // the return to home.
        for ((tab, route) in listOf("Shorts" to "ShortTV", "Novels" to "Search MangaFire, MangaDex, novels…", "MovAi" to "Recommend a sci-fi movie", "Me" to "Alta VIP Membership", "Movies" to "For You")) {
            compose.onNodeWithText(tab).performClick()
            // The clock is stepped by hand: a screen's own timers (carousels, tickers) never let it rest.
            var steps = 0
            // The loop allows up to 300 steps of 100 ms, that is 30 s of virtual time per tab,
            // before the assertion reports the missing screen.
            while (compose.onAllNodesWithText(route).fetchSemanticsNodes().isEmpty() && steps++ < 300) compose.mainClock.advanceTimeBy(100)
            compose.onNodeWithText(route).assertExists()
        }
    }

    @Test
    fun deepLinksLandOnTheParsedRoute() {
        val view = { uri: String -> Intent(Intent.ACTION_VIEW, Uri.parse(uri)) }
        val send = { text: String -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text) }
        // The cases cover view links in the app's scheme and over https, free text holding a
        // title, a link embedded in a sentence, the app scheme inside text, blank text that falls
        // back to home, and the downloads extra.
        val cases = listOf(
            view("drametor://search?q=dune") to "dune",
            view("https://filmhub.example/watch?sid=42") to "Now Playing", // a bare sid has no title: the screen shows its stand-in title
            send("Watch Dune Two on Netflix") to "Dune Two",
            send("see https://t.me/filmhubbot?start=dl_42_1_3") to "Now Playing",
            send("try drametor://ai now") to "Recommend a sci-fi movie",
            send("   ") to "For You",
            Intent().putExtra(MainActivity.EXTRA_OPEN_DOWNLOADS, true) to "Downloads",
        )
        for ((intent, route) in cases) {
            // Each case is a fresh launch closed by use(), so scenarios don't pile up and the next
            // intent starts a new activity.
            launch(intent).use { compose.onNodeWithText(route).assertExists() }
        }
    }

    @Test
    fun aFollowedLinkIsNotFollowedAgainWhenTheActivityIsRecreated() {
        val scenario = launch(Intent(Intent.ACTION_VIEW, Uri.parse("drametor://ai")))
        compose.onNodeWithText("Recommend a sci-fi movie").assertExists()
        compose.onNodeWithText("Movies").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("For You").fetchSemanticsNodes().isNotEmpty() }
        // Recreation hands the activity the same launch intent again, so it must remember the link
        // was already followed, or it would jump back to the AI screen.
        scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("For You").assertExists()
        compose.onNodeWithText("Recommend a sci-fi movie").assertDoesNotExist()
    }

    @Test
    fun aLinkArrivingWhileRunningNavigates() {
        // As the system delivers a link to the running singleTop activity.
        launch().onActivity {
            // onNewIntent is protected on Activity, so it is reached through reflection with
            // access turned on.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(it, Intent(Intent.ACTION_VIEW, Uri.parse("drametor://ai")))
        }
        compose.waitForIdle()
        compose.onNodeWithText("Recommend a sci-fi movie").assertExists()
    }

    @Test
    fun blockedPermissionDialogShowsItsMessageAndActions() {
        // Asked before and the rationale is off: Android will not prompt again, so the dialog shows.
        val prefs = context.getSharedPreferences("drametor_permissions", Context.MODE_PRIVATE).edit()
        // Every required permission is marked as asked in the app's permission preferences, and
        // commit() writes them synchronously so the launch reads them.
        PermissionHelper.requiredPermissions().forEach { prefs.putBoolean("asked_$it", true) }
        prefs.commit()
        val scenario = launch()
        compose.onNodeWithText("Notifications", substring = true).assertExists()
        compose.onNodeWithText("Not now").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Notifications", substring = true).assertDoesNotExist()

        // After Not now, a new activity instance shows the dialog again, which lets the test press
        // Open settings.
        scenario.onActivity { it.recreate() }
        compose.waitForIdle()
        compose.onNodeWithText("Open settings").performClick()
        compose.waitForIdle()
        scenario.onActivity {
            // Open settings must start the app-details screen in system settings, and the dialog
            // must then close.
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
        compose.onNodeWithText("Open settings").assertDoesNotExist()
    }
}
