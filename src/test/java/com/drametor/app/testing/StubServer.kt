package com.drametor.app.testing

import com.drametor.app.data.api.ApiClient
import com.drametor.app.data.api.MovieRepository
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** Starts the stand-in servers of stubs/ once per test JVM and points the app's settings at them. */
object StubServer {
    val port: Int by lazy { start() }
    val base: String get() = "http://127.0.0.1:$port/"

    /** A port where nothing listens: the stand-in "down". */
    private val deadPort: Int by lazy { ServerSocket(0).use { it.localPort } }

    private fun start(): Int {
        val p = ServerSocket(0).use { it.localPort }
        val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() }
        val proc = ProcessBuilder("python3", "stubs/server.py", "--port", p.toString())
            .directory(root).redirectErrorStream(true).redirectOutput(File(root, "target/stubs.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        repeat(200) {
            try {
                (URL("http://127.0.0.1:$p/health").openConnection() as HttpURLConnection).apply { connectTimeout = 200 }.inputStream.close()
                return p
            } catch (_: Exception) { Thread.sleep(50) }
        }
        error("stubs/server.py did not start")
    }

    /** Points every setting at the stand-in (or, with [up] false, at a port where nothing answers) and resets its state. */
    fun use(up: Boolean = true) {
        val b = if (up) base else "http://127.0.0.1:$deadPort/"
        ApiClient.NODES = listOf(b, b)
        System.setProperty("drametor.h5Base", b + "h5")
        MovieRepository.resolveConfigCache = null
        if (up) post("_stub/reset", "{}")
        resumeComposeUiDispatcher()
    }

    /** Only the main node down: the fallback node is the stand-in. */
    fun mainNodeDown() {
        use()
        ApiClient.NODES = listOf("http://127.0.0.1:$deadPort/", base)
    }

    /**
     * Sets VIP as a paying user would have it. The app's start-up heartbeat asks the stand-in, which answers
     * "not premium" and would clear it: from here that lookup fails (a failed lookup keeps the stored state),
     * and one already under way is given time to land first.
     */
    fun setVip(context: android.content.Context) {
        post("_stub/fail", """{"path": "/premium/status", "status": 500, "times": 100}""")
        Thread.sleep(300)
        com.drametor.app.data.local.AppDataStore(context).setVip(true, System.currentTimeMillis() + 86_400_000L)
    }

    /** The stand-in's first trending title as download metadata, with its 720p stream URL. */
    fun trendingDownload(): Pair<com.drametor.app.data.local.OfflineMeta, String> {
        val movie = JSONObject(URL(base + "discover").readText()).getJSONArray("trending").getJSONObject(0)
        val meta = com.drametor.app.data.local.OfflineMeta(sid = movie.getString("sid"), title = movie.optString("t", movie.optString("title")))
        return meta to base + "stream?sid=" + movie.getString("sid") + "&r=720"
    }

    fun post(path: String, json: String): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    /** The query of the last request to [path], e.g. "/mbdetail": which title a screen asked for. */
    fun lastQuery(path: String): JSONObject? = state().getJSONObject("last_query").optJSONObject(path)

    fun state(): JSONObject = JSONObject(URL(base + "_stub/state").readText())
}
