package com.drametor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.util.PermissionHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java)).also { compose.waitForIdle() }

    @Test
    fun startsOnHomeAndTabsChangeTheRoute() {
        launch()
        compose.onNodeWithText("home").assertExists()
        for ((tab, route) in listOf("Shorts" to "ShortTV", "Novels" to "novels", "MovAi" to "ai", "Me" to "settings", "Movies" to "home")) {
            compose.onNodeWithText(tab).performClick()
            compose.waitForIdle()
            compose.onNodeWithText(route).assertExists()
        }
    }

    @Test
    fun deepLinksLandOnTheParsedRoute() {
        val view = { uri: String -> Intent(Intent.ACTION_VIEW, Uri.parse(uri)) }
        val send = { text: String -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text) }
        val cases = listOf(
            view("drametor://search?q=dune") to "search?q=dune",
            view("https://filmhub.example/watch?sid=42") to "watch?sid=42&dp=movies/42&title=&se=&ep=",
            send("Watch Dune Two on Netflix") to "search?q=Dune Two",
            send("see https://t.me/filmhubbot?start=dl_42_1_3") to "watch?sid=42&dp=movies/42&title=&se=1&ep=3",
            send("   ") to "home",
            Intent().putExtra(MainActivity.EXTRA_OPEN_DOWNLOADS, true) to "downloads",
        )
        for ((intent, route) in cases) {
            launch(intent).use { compose.onNodeWithText(route).assertExists() }
        }
    }

    @Test
    fun aLinkArrivingWhileRunningNavigates() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("drametor://ai")))
        compose.waitForIdle()
        compose.onNodeWithText("ai").assertExists()
    }

    @Test
    fun blockedPermissionDialogShowsItsMessageAndActions() {
        // Asked before and the rationale is off: Android will not prompt again, so the dialog shows.
        val prefs = context.getSharedPreferences("drametor_permissions", Context.MODE_PRIVATE).edit()
        PermissionHelper.requiredPermissions().forEach { prefs.putBoolean("asked_$it", true) }
        prefs.commit()
        val scenario = launch()
        compose.onNodeWithText("Notifications", substring = true).assertExists()
        compose.onNodeWithText("Not now").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Notifications", substring = true).assertDoesNotExist()

        scenario.onActivity { it.recreate() }
        compose.waitForIdle()
        compose.onNodeWithText("Open settings").performClick()
        compose.waitForIdle()
        scenario.onActivity {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action)
        }
        compose.onNodeWithText("Open settings").assertDoesNotExist()
    }
}
