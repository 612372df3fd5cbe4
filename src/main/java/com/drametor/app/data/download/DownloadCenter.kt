/*
 * Tracks offline downloads as a StateFlow of OfflineEntry built from three sources: the stored
 * OfflineMeta records, the finished .media file on disk and the in-memory Partial progress for
 * each id. Calls that change state (enqueue, pause, resume, retry, remove, clearAll) first update
 * the store or partials, then call refresh and usually kick. kick launches one job per queued id
 * and starts AltaDownloadService once while work remains. Running downloads register their HTTP
 * connections in conns, so stop can cancel a job and also disconnect a socket blocked in a read.
 * refresh and kick return early until init has run.
 */
package com.drametor.app.data.download

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.OfflineMeta
import com.drametor.app.data.local.keyFor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * The offline video downloads: the index lives in AppDataStore's offline index, the files in
 * the app's "offline" folder, and the work runs on IO jobs kept alive by AltaDownloadService.
 */
object DownloadCenter {
    /** The live state of one download, kept beside its stored meta. */
    data class Partial(
        val state: OfflineEntry.State,
        val percent: Int,
        val bytes: Long,
        val totalBytes: Long,
        val error: String?,
    )

    private lateinit var appContext: Context
    private lateinit var store: AppDataStore
    private lateinit var offlineDir: File
    /**
     * SupervisorJob keeps one failing download from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * An id with no Partial and no file is reported as QUEUED by refresh.
     */
    private val partials = ConcurrentHashMap<String, Partial>()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val conns = ConcurrentHashMap<String, MutableSet<HttpURLConnection>>()
    /**
     * Set before startService so later kicks don't start it again; refresh clears it when no work
     * is left, and a failed start clears it too.
     */
    @Volatile private var serviceRequested = false

    private val _entries = MutableStateFlow<List<OfflineEntry>>(emptyList())
    val entries: StateFlow<List<OfflineEntry>> = _entries

    fun init(context: Context) {
        // Once per application; a new one (each Robolectric test has its own) rebinds the index.
        if (::appContext.isInitialized && appContext === context.applicationContext) return
        appContext = context.applicationContext
        // Uses external app storage when available, otherwise internal files.
        offlineDir = File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "offline")
        store = AppDataStore(appContext)
        refresh()
    }

    fun idFor(sid: String, se: String?, ep: String?): String = keyFor(sid, se, ep)

    // Looked up once per application; refresh() runs on every progress step.
    private fun dir(): File = offlineDir.apply { if (!exists()) mkdirs() }
    /**
     * Characters outside [A-Za-z0-9._-] become "_", so an id "a b/c" maps to "a_b_c.media".
     */
    private fun finalFile(id: String) = File(dir(), id.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".media")
    /**
     * The part name begins with the final name, which lets remove delete both with one prefix
     * match.
     */
    private fun partFile(id: String) = File(finalFile(id).path + ".part")

    /** The finished file of a title or episode, or null while it is not downloaded. */
    fun fileFor(sid: String, se: String?, ep: String?): File? =
        finalFile(idFor(sid, se, ep)).takeIf { ::appContext.isInitialized && it.exists() && it.length() > 0 }

    /** Rebuilds [entries] from the stored index, the files on disk and the live progress. */
    fun refresh() {
        if (!::appContext.isInitialized) return
        // Sorted by id for a stable order. A finished file wins over everything, so a paused entry
        // whose file exists shows DONE; a paused one without a file keeps its last Partial
        // percent, for example PAUSED at 40.
        _entries.value = store.offlineList().sortedBy { idFor(it.sid, it.se, it.ep) }.map { meta ->
            val id = idFor(meta.sid, meta.se, meta.ep)
            val done = finalFile(id)
            val p = partials[id]
            when {
                done.exists() -> OfflineEntry(meta, OfflineEntry.State.DONE, 100, done.length(), done.length())
                meta.paused -> OfflineEntry(meta, OfflineEntry.State.PAUSED, p?.percent ?: 0, p?.bytes ?: 0L, p?.totalBytes ?: 0L)
                p != null -> OfflineEntry(meta, p.state, p.percent, p.bytes, p.totalBytes, p.error)
                else -> OfflineEntry(meta, OfflineEntry.State.QUEUED, 0, 0L, 0L)
            }
        }
        // With no work left the service stops itself, so the next kick starts it again.
        if (!hasWork()) serviceRequested = false
    }

    /**
     * Reads the last refreshed snapshot, so callers that need the current answer call refresh
     * first.
     */
    fun hasWork(): Boolean = entries.value.any { it.state == OfflineEntry.State.QUEUED || it.state == OfflineEntry.State.DOWNLOADING }

    fun enqueue(meta: OfflineMeta, url: String) {
        // paused is cleared so that refresh doesn't keep showing the entry as PAUSED.
        val m = meta.copy(url = url, paused = false)
        store.rememberOffline(m)
        // Replaces any earlier Partial for this id, such as a FAILED one, before a job starts.
        partials[idFor(m.sid, m.se, m.ep)] = EnqueueBatchInitialState()
        refresh()
        kick()
    }

    /** Starts a job for every queued download and keeps the download service running while there is work. */
    fun kick() {
        if (!::appContext.isInitialized) return
        refresh()
        // With the Wi-Fi-only setting off Wi-Fi, no jobs start and the service isn't requested;
        // entries stay QUEUED until a later kick.
        if (store.wifiOnlyDownloads() && !onWifi()) return
        for (e in entries.value) {
            if (e.state != OfflineEntry.State.QUEUED) continue
            val id = idFor(e.meta.sid, e.meta.se, e.meta.ep)
            // Skips ids whose job is still running, so a second kick never runs two writers on one
            // part file.
            if (jobs[id]?.isActive == true) continue
            jobs[id] = scope.launch { runPumpJob(e) }
        }
        if (hasWork() && !serviceRequested) {
            serviceRequested = true
            try {
                appContext.startService(Intent(appContext, AltaDownloadService::class.java).setAction(AltaDownloadService.ACTION_PUMP))
            } catch (_: Exception) { serviceRequested = false }
        }
    }

    private fun onWifi(): Boolean = try {
        // A missing ConnectivityManager throws here, and the catch turns that into false.
        val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } catch (_: Exception) { false }

    /** Downloads one title to its file: ranged when the server allows it, whole otherwise; waits out a 429. */
    suspend fun runDownload(meta: OfflineMeta) {
        val id = idFor(meta.sid, meta.se, meta.ep)
        // Without a URL it returns and leaves the entry's state unchanged.
        val url = meta.url ?: return
        val part = partFile(id)
        try {
            while (true) {
                try {
                    // Percent is capped at 99 until the rename: 512000 of 1024000 bytes gives 50,
                    // and an unknown total (0) gives 0.
                    fetchFile(id, url, part) { done, total ->
                        val pct = if (total > 0) (done * 100 / total).toInt().coerceIn(0, 99) else 0
                        partials[id] = Partial(OfflineEntry.State.DOWNLOADING, pct, done, total, null)
                        refresh()
                    }
                    break
                } catch (e: RateLimitedException) {
                    // Retry-After defaults to 5 s and is capped at 60 s; the loop then calls
                    // fetchFile again with the same part file.
                    delay((e.retryAfterSecs ?: 5L).coerceAtMost(60L) * 1000L)
                }
            }
            // A download paused or removed while its last bytes arrived leaves no file behind.
            currentCoroutineContext().ensureActive()
            part.renameTo(finalFile(id))
            // Once the Partial is gone, the refresh in finally sees the .media file and reports
            // DONE.
            partials.remove(id)
        } catch (e: CancellationException) {
            // Rethrown so a pause or removal isn't recorded as FAILED.
            throw e
        } catch (e: Exception) {
            val p = partials[id]
            // Keeps the last progress values, so the failed entry shows how far it got.
            partials[id] = Partial(OfflineEntry.State.FAILED, p?.percent ?: 0, p?.bytes ?: 0L, p?.totalBytes ?: 0L, e.message ?: "Download failed")
        } finally {
            // stop may have removed the job already; removing it twice is harmless.
            jobs.remove(id)
            refresh()
        }
    }

    fun pause(sid: String, se: String?, ep: String?) {
        val meta = store.offlineMeta(sid, se, ep) ?: return
        // Stored as paused before the job stops, so the refresh shows PAUSED and not FAILED; the
        // part file stays on disk.
        store.rememberOffline(meta.copy(paused = true))
        stop(idFor(sid, se, ep))
        refresh()
    }

    fun resume(sid: String, se: String?, ep: String?) {
        val meta = store.offlineMeta(sid, se, ep) ?: return
        store.rememberOffline(meta.copy(paused = false))
        partials[idFor(sid, se, ep)] = EnqueueBatchInitialState()
        kick()
    }

    fun retry(meta: OfflineMeta) {
        // The stored meta is left untouched, so a paused entry stays paused.
        partials[idFor(meta.sid, meta.se, meta.ep)] = EnqueueBatchInitialState()
        kick()
    }

    fun remove(sid: String, season: String? = null, episode: String? = null) {
        val id = idFor(sid, season, episode)
        stop(id)
        store.forgetOffline(sid, season, episode)
        partials.remove(id)
        // The prefix match deletes the final file, its .part file and any other file whose name
        // begins the same way.
        dir().listFiles()?.filter { it.name.startsWith(finalFile(id).name) }?.forEach { it.delete() }
        refresh()
    }

    fun clearAll() {
        // Keys are copied first because stop removes entries from jobs.
        jobs.keys.toList().forEach { stop(it) }
        store.clearOffline()
        partials.clear()
        // Deletes every file in the offline folder, not only indexed ones.
        dir().listFiles()?.forEach { it.delete() }
        refresh()
    }

    private fun stop(id: String) {
        // Cancels first, then disconnects so a read blocked on the socket fails and the job can
        // end.
        jobs.remove(id)?.cancel()
        conns.remove(id)?.forEach { try { it.disconnect() } catch (_: Exception) {} }
    }

    /**
     * newKeySet gives a concurrent set, so connections can be added and removed from several jobs
     * at once.
     */
    fun trackConn(key: String, conn: HttpURLConnection) { conns.getOrPut(key) { ConcurrentHashMap.newKeySet() }.add(conn) }
    fun untrackConn(key: String, conn: HttpURLConnection) { conns[key]?.remove(conn) }

    fun applyHeaders(conn: HttpURLConnection, url: String) {
        conn.setRequestProperty("User-Agent", "DrameTor/1.0 (offline download)")
    }

    private fun open(key: String, url: String, range: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // 20 s to connect and 45 s between reads before a timeout is thrown.
            connectTimeout = 20_000; readTimeout = 45_000; instanceFollowRedirects = true
            applyHeaders(this, url); setRequestProperty("Range", range)
            trackConn(key, this)
        }

    /** (total size, whether the server answers byte ranges), asked with a one-byte range. */
    fun probe(key: String, url: String): Pair<Long, Boolean> {
        // A one-byte range shows whether the server supports ranges without fetching the body.
        val conn = open(key, url, "bytes=0-0")
        try {
            val code = conn.responseCode
            if (code == 429) throw RateLimitedException(conn.retryAfterSecs())
            if (code != 200 && code != 206) throw IllegalStateException("HTTP $code")
            // From "bytes 0-0/5000" this reads 5000; a 206 with a size gives (5000, true), while a
            // 200 falls back to Content-Length, which is -1 when unknown.
            val total = conn.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull()
            return if (code == 206 && total != null) total to true else conn.contentLengthLong to false
        } finally {
            untrackConn(key, conn); conn.disconnect()
        }
    }

    /** Fetches bytes [start]..[end] into [file], resuming after what the file already holds. */
    fun downloadRange(key: String, url: String, start: Long, end: Long, file: File, onDelta: (Long) -> Unit) {
        // Resumes after existing bytes: with start 1000, end 1999 and 300 bytes on disk, it asks
        // for bytes=1300-1999 and writes from offset 300.
        val have = if (file.exists()) file.length() else 0L
        // Returns at once when the file already holds the whole range.
        if (start + have > end) return
        val conn = open(key, url, "bytes=${start + have}-$end")
        try {
            val code = conn.responseCode
            if (code == 429) throw RateLimitedException(conn.retryAfterSecs())
            // Only 206 is accepted, since a 200 would send the whole body instead of the range.
            if (code != 206) throw IllegalStateException("HTTP $code")
            RandomAccessFile(file, "rw").use { raf ->
                raf.seek(have)
                conn.inputStream.use { inp ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break
                        raf.write(buf, 0, n); onDelta(n.toLong())
                    }
                }
            }
        } finally {
            untrackConn(key, conn); conn.disconnect()
        }
    }

    fun mergeChunks(part: File, chunks: List<File>) {
        // Chunks are appended in list order and replace any earlier contents of the part file.
        part.outputStream().use { out -> chunks.forEach { c -> c.inputStream().use { it.copyTo(out) } } }
        chunks.forEach { it.delete() }
    }

    fun fetchWhole(key: String, url: String, part: File, total: Long, onProgress: (Long, Long) -> Unit) =
        fetchWholeBody(part, url, key, total, onProgress)
}

internal fun HttpURLConnection.retryAfterSecs(): Long? = try {
    // Only the seconds form is read; an HTTP date or a negative value yields null.
    getHeaderField("Retry-After")?.trim()?.toLongOrNull()?.takeIf { it >= 0 }
} catch (_: Exception) { null }
