/*
 * Launches MainActivity under Robolectric with the stub server, optionally at a deep link given by
 * the route system property, then lets it run for a while. It then prints every text in the
 * semantics tree and saves a PNG of the window. NATIVE graphics mode lets Canvas drawing produce
 * real pixels for the screenshot.
 */
package com.drametor.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.testing.StubServer
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app in its host (not part of the test suite; see README):
 * mvn -B test -Dtest=ShowScreen -Dsurefire.failIfNoSpecifiedTests=false [-Droute=drametor://search?q=dune]
 * Prints the text on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShowScreen {
    companion object {
        // Before the Application starts, so its start-up heartbeat reaches the stand-in.
        @BeforeClass @JvmStatic
        fun pointAtStandIn() = StubServer.use()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun show() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A missing or blank route launches a plain intent, which opens the default start screen.
        val intent = System.getProperty("route")?.takeIf { it.isNotBlank() }
            ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent()
        val scenario = ActivityScenario.launch<MainActivity>(intent.setClass(context, MainActivity::class.java))
        // Thirty rounds of 100 ms looper time and 50 ms real sleep: 3 s for the app's timers and
        // 1.5 s for network replies.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        compose.waitForIdle()
        // Walks each root level by level. generateSequence stops at the first level with no
        // children. atLeastOneRootRequired = false gives an empty list instead of throwing when no
        // root exists.
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        }
        println("---- screen text ----")
        texts.forEach { println(it) }
        scenario.onActivity { act ->
            val v = act.window.decorView
            // coerceAtLeast(1) keeps createBitmap from getting a zero size when the window has not
            // been laid out.
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            // The path is relative to the working directory the tests run in.
            File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("---- wrote target/screen.png ----")
        println("---- heartbeats stored by the stand-in: " + StubServer.state().getJSONArray("heartbeats") + " ----")
    }
}
