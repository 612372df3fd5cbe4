package com.drametor.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.download.AltaDownloadService
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.download.MangaDownloadCenter
import com.drametor.app.data.local.OfflineMeta
import com.drametor.app.data.model.NovelChapter
import com.drametor.app.testing.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var url: String
    private lateinit var meta: OfflineMeta

    @Before
    fun setUp() {
        StubServer.use()
        DownloadCenter.init(context)
        DownloadCenter.clearAll()
        StubServer.trendingDownload().let { (m, u) -> meta = m; url = u }
    }

    private fun openDownloads(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("drametor://downloads")).setClass(context, MainActivity::class.java))
            .also { compose.waitForIdle() }

    /**
     * Reading the unmerged tree lists texts inside merged, clickable rows one by one; flatMap is
     * needed because a node can hold several text values.
     */
    private fun texts(): List<String> = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /** Waits (advancing the main looper's clock for the service's ticker) until some text matches. */
    private fun waitForText(pattern: String) {
        val re = Regex(pattern)
        // The failure message is built when the wait starts, so it shows the texts present at that
        // moment. Each poll advances the looper 50 ms before matching.
        compose.waitUntil("text /$pattern/ among ${texts()}", 20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            texts().any { re.containsMatchIn(it) }
        }
    }

    /** The watch and reader screens belong to other areas: a route placeholder or the screen shows the route was reached. */
    private fun routeReached(route: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(route, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aQueuedTitleDownloadsInRangesThroughTheServiceAndOpensWhenDone() {
        StubServer.post("_stub/set", """{"stream_seconds": 400, "stream_bps": 800000}""")
        val scenario = openDownloads()
        DownloadCenter.enqueue(meta, url)
        val started = shadowOf(context as Application).nextStartedService
        assertEquals(AltaDownloadService.ACTION_PUMP, started.action)
        Robolectric.buildService(AltaDownloadService::class.java, started).create().startCommand(0, 1)
        // The label must first show a percentage while downloading, then Done with the file size;
        // the size follows from the stub's stream settings.
        waitForText("^Downloading · \\d+%")
        waitForText("^Done · 6.1 MB")
        // More than two hits on /stream show the file came in several requests, not one.
        assertTrue(StubServer.state().getJSONObject("hits").getInt("/stream") > 2)
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val nm = context.getSystemService(NotificationManager::class.java)!!
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString("android.text") == "Saved for offline viewing" })

        // The watch screen plays the downloaded file.
        compose.onNodeWithText(meta.title!!).performClick()
        val file = DownloadCenter.fileFor(meta.sid, null, null)!!
        // Searches the view tree depth-first and returns the URI of the current item in the first
        // media3 PlayerView it finds, or null.
        fun playing(v: android.view.View): android.net.Uri? = (v as? androidx.media3.ui.PlayerView)?.player?.currentMediaItem?.localConfiguration?.uri
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playing(g.getChildAt(it)) } }
        // The player's URI is read on the main thread via onActivity, and its path must equal the
        // downloaded file, which shows playback uses the local copy.
        compose.waitUntil(30_000) { var uri: android.net.Uri? = null; scenario.onActivity { uri = playing(it.window.decorView) }; uri?.path == file.absolutePath }
    }

    @Test
    fun pauseResumeRetryRemoveAndClearAll() {
        StubServer.post("_stub/set", """{"stream_seconds": 400, "stream_bps": 800000}""")
        // One 500 on /stream makes the first attempt fail, so the row starts at Failed and the
        // Retry button can be tested.
        StubServer.post("_stub/fail", """{"path": "/stream", "status": 500, "times": 1}""")
        openDownloads()
        DownloadCenter.enqueue(meta, url)
        waitForText("^Failed")
        compose.onNodeWithContentDescription("Retry").performClick()
        waitForText("^Downloading · \\d+%")
        compose.onNodeWithContentDescription("Pause").performClick()
        waitForText("^Paused · \\d+%")
        compose.onNodeWithContentDescription("Resume").performClick()
        waitForText("^Done")
        compose.onNodeWithContentDescription("Remove").performClick()
        waitForText("No downloads yet")
        // Remove must delete the file too, not only the row.
        assertNull(DownloadCenter.fileFor(meta.sid, null, null))

        DownloadCenter.enqueue(meta, url)
        // The second entry has its own sid and title, so its row can be matched exactly before
        // Clear all.
        DownloadCenter.enqueue(meta.copy(sid = meta.sid + "x", title = "Second"), url)
        waitForText("^Second$")
        compose.onNodeWithText("Clear all").performClick()
        waitForText("No downloads yet")
    }

    @Test
    fun exportAsksForStorageThenCopiesTheFileToDownloads() {
        val scenario = openDownloads()
        DownloadCenter.enqueue(meta, url)
        waitForText("^Done")
        compose.onNodeWithContentDescription("Export").performClick()
        // Robolectric shows no permission dialog, so the test reads the request, grants it and
        // delivers the result to the activity itself.
        scenario.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            assertTrue(Manifest.permission.READ_MEDIA_VIDEO in req.requestedPermissions)
            shadowOf(a.application).grantPermissions(*req.requestedPermissions)
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        // Idling the main looper while polling lets the export finish and post its toast.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        // The toast names the exported file as the title plus .wav.
        assertEquals("Saved to Downloads: ${meta.title}.wav", ShadowToast.getTextOfLatestToast())
        val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        context.contentResolver.query(downloads, arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH), null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            // The first row must carry that display name and a relative path under the public
            // Download directory; its content must equal the local file byte for byte.
            assertEquals("${meta.title}.wav" to true, c.getString(1) to c.getString(2).startsWith(Environment.DIRECTORY_DOWNLOADS))
            val copy = context.contentResolver.openInputStream(ContentUris.withAppendedId(downloads, c.getLong(0)))!!.use { it.readBytes() }
            assertArrayEquals(DownloadCenter.fileFor(meta.sid, null, null)!!.readBytes(), copy)
        }
    }

    @Test
    fun offlineNovelChaptersAreListedOpenInTheReaderAndDelete() {
        val chapter = NovelChapter(id = "mf101-c1", number = "1", title = "Chapter 1", pages = 4)
        // Downloads a four-page chapter through the repository before the screen opens, and
        // expects true.
        assertTrue(runBlocking { MangaDownloadCenter.downloadChapter(context, "mf101", "Blade of the Ninth Gate", "", chapter, "mangafire", MovieRepository()) })
        val scenario = openDownloads()
        waitForText("^Blade of the Ninth Gate$")
        compose.onNodeWithText("4 pages").assertExists()

        compose.onNodeWithContentDescription("Open with").performClick()
        scenario.onActivity {
            val sent = shadowOf(it).nextStartedActivity
            // Open with must start a VIEW intent with a content URI.
            assertEquals(Intent.ACTION_VIEW to "content", sent.action to sent.data?.scheme)
        }
        compose.onNodeWithText("Read").performClick()
        // The reader header joins the chapter number and the title, hence the doubled "Chapter 1".
        routeReached("Chapter 1: Chapter 1") // the reader's header

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("^Blade of the Ninth Gate$")
        compose.onNodeWithContentDescription("Delete").performClick()
        waitForText("No downloads yet")
        // Delete must remove the chapter's folder on disk, not only its row.
        assertFalse(MangaDownloadCenter.getChapterDir(context, "mf101", "mf101-c1").exists())
    }

    @Test
    fun aRateLimitedAnswerWaitsAndContinues() {
        StubServer.post("_stub/fail", """{"path": "/stream", "status": 429, "times": 1, "retry_after": 1}""")
        openDownloads()
        DownloadCenter.enqueue(meta, url)
        // During the one-second retry delay the row shows Queued, then goes on to Done.
        waitForText("^Queued$")
        waitForText("^Done")
        // At least two hits on /stream account for the refused request and the one after it.
        assertTrue(StubServer.state().getJSONObject("hits").getInt("/stream") >= 2)
    }
}
