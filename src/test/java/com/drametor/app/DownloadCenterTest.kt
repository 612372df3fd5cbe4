/*
 * Runs DownloadCenter, the shared download queue, against the stub server. It covers ranged and
 * whole-body fetches, a refused download and its retry, a 429 with a retry delay, and pause,
 * resume, remove and clear-all under the Wi-Fi-only setting. DownloadCenter keeps its entries
 * across tests, so setUp initialises it with the current context and clears it before taking a
 * title and stream URL from the stub. state() follows only the first entry, and tests add a second
 * entry only at the end. waitFor pumps the main looper while the download runs elsewhere.
 */
package com.drametor.app

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.drametor.app.data.download.AltaDownloadService
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.download.OfflineEntry.State
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.OfflineMeta
import com.drametor.app.testing.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadCenterTest {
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

    /**
     * Null means the queue is empty, so after remove() a null state shows the entry is gone.
     */
    private fun state() = DownloadCenter.entries.value.firstOrNull()?.state

    private fun waitFor(want: State?) {
        // Each round idles the main looper 100 ms of virtual time and sleeps 20 ms of real time,
        // for up to 20 s. The final assertion then reports the state actually reached.
        val end = System.currentTimeMillis() + 20_000
        while (state() != want && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
        }
        assertEquals(want, state())
    }

    /**
     * Null season and episode pick the title-level file; !! fails the test if no file exists.
     */
    private fun downloadedBytes() = DownloadCenter.fileFor(meta.sid, null, null)!!.readBytes()

    @Test
    fun aQueuedTitleDownloadsInRangesThroughTheServiceWithADoneNotification() {
        StubServer.post("_stub/set", """{"stream_seconds": 400}""")
        DownloadCenter.enqueue(meta, url)
        // Enqueueing only asks for AltaDownloadService with ACTION_PUMP. Robolectric doesn't run
        // services itself, so the test builds the service from that intent and delivers the start
        // command.
        val started = shadowOf(context as android.app.Application).nextStartedService
        assertEquals(AltaDownloadService.ACTION_PUMP, started.action)
        Robolectric.buildService(AltaDownloadService::class.java, started).create().startCommand(0, 1)
        waitFor(State.DONE)
        // The saved file must match byte for byte a direct fetch of the same URL.
        assertArrayEquals(URL(url).readBytes(), downloadedBytes())
        // A serialised empty object is "{}", two characters long, so any longer text means the
        // stub recorded requests.
        assertTrue(StubServer.state().getJSONObject("hits").toString().length > 2)
        // 30 rounds of 100 ms give the service time to post its completion notification.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        val nm = context.getSystemService(NotificationManager::class.java)!!
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString("android.text") == "Saved for offline viewing" })
    }

    @Test
    fun withoutRangesTheWholeBodyIsFetched() {
        // The stub is set to ignore byte ranges, so the download must still produce the same bytes
        // from a single full response.
        StubServer.post("_stub/set", """{"ranges": false}""")
        DownloadCenter.enqueue(meta, url)
        waitFor(State.DONE)
        assertArrayEquals(URL(url).readBytes(), downloadedBytes())
    }

    @Test
    fun aRefusedDownloadFailsAndRetryFinishesIt() {
        // The stub refuses /stream once with 500, so the first attempt fails. retry() then
        // succeeds because the failure is used up.
        StubServer.post("_stub/fail", """{"path": "/stream", "status": 500, "times": 1}""")
        DownloadCenter.enqueue(meta, url)
        waitFor(State.FAILED)
        DownloadCenter.retry(meta)
        waitFor(State.DONE)
    }

    @Test
    fun aRateLimitedAnswerWaitsAndContinues() {
        StubServer.post("_stub/fail", """{"path": "/stream", "status": 429, "times": 1, "retry_after": 1}""")
        val t0 = System.currentTimeMillis()
        DownloadCenter.enqueue(meta, url)
        waitFor(State.DONE)
        // A one-second retry delay on a single 429 means at least 1000 ms must pass before DONE.
        assertTrue(System.currentTimeMillis() - t0 >= 1000)
    }

    @Test
    fun pauseResumeRemoveAndClearAll() {
        // Wi-Fi only, and the network here is not Wi-Fi: the download waits in the queue.
        val cm = context.getSystemService(android.net.ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance())
        AppDataStore(context).setWifiOnlyDownloads(true)
        DownloadCenter.enqueue(meta, url)
        // With Wi-Fi-only on and no Wi-Fi, the entry stays QUEUED; the state is checked at once,
        // with no wait.
        assertEquals(State.QUEUED, state())
        DownloadCenter.pause(meta.sid, null, null)
        assertEquals(State.PAUSED, state())
        // Wi-Fi-only is turned off before resuming, or the entry would stay queued.
        AppDataStore(context).setWifiOnlyDownloads(false)
        DownloadCenter.resume(meta.sid, null, null)
        waitFor(State.DONE)
        DownloadCenter.remove(meta.sid)
        assertNull(state())
        assertNull(DownloadCenter.fileFor(meta.sid, null, null))
        DownloadCenter.enqueue(meta, url)
        // A second entry with a changed sid shows that clearAll() removes every entry, not just
        // the first.
        DownloadCenter.enqueue(meta.copy(sid = meta.sid + "x"), url)
        DownloadCenter.clearAll()
        assertTrue(DownloadCenter.entries.value.isEmpty())
    }
}
