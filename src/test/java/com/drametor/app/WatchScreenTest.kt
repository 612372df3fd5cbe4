package com.drametor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
            println("DBG t=" + android.os.SystemClock.uptimeMillis() + " " + runCatching { player().let { "${it.playbackState} ${it.currentPosition}" } })
        }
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

    private fun uri(p: Player) = p.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun opensADeepLinkAndPlaysThePreferredQuality() {
        open(movie)
        val p = playing()
        assertTrue(uri(p), uri(p).contains("sid=5100000000000007919") && uri(p).endsWith("r=720"))
        compose.onNodeWithText("Iron Harbor").assertExists()
    }
}
