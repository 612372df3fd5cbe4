package com.drametor.app.data.api

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class SuggestWebSocket(
    // Called with (query, suggestions) pairs as the server pushes them.
    private val onSuggestionsReceived: (query: String, suggestions: List<String>) -> Unit
) {
    private var webSocket: WebSocket? = null
    private val isOpen = AtomicBoolean(false)
    private val isConnecting = AtomicBoolean(false)
    private var lastQuery: String = ""

    fun connect() {
        // isOpen turns true only in onOpen, and onClosed, onFailure and close() reset it. A socket
        // still connecting is waited for rather than joined by another.
        if (isOpen.get() || !isConnecting.compareAndSet(false, true)) return
        val wsBase = ApiClient.activeBaseUrl.trimEnd('/')
            .replace("https://", "wss://").replace("http://", "ws://")
        val url = "$wsBase/ws/suggest?key=YOUR_API_KEY"
        val request = Request.Builder().url(url).build()
        webSocket = ApiClient.okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isOpen.set(true)
                isConnecting.set(false)
                // Send the last query once the socket is open
                if (lastQuery.isNotBlank()) sendQuery(lastQuery)
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val obj  = JSONObject(text)
                    val q    = obj.optString("q", "")
                    // Messages without a suggestions array are dropped, and malformed JSON is
                    // swallowed by the catch.
                    val arr  = obj.optJSONArray("suggestions") ?: return
                    val list = (0 until arr.length()).map { arr.optString(it) }
                    onSuggestionsReceived(q, list)
                } catch (_: Exception) {}
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                isOpen.set(false)
                isConnecting.set(false)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isOpen.set(false)
                isConnecting.set(false)
            }
        })
    }

    fun sendQuery(q: String) {
        val clean = q.trim()
        // Stored before the open check so that onOpen can send a query made while connecting. Only
        // the latest one is kept.
        lastQuery = clean
        if (!isOpen.get()) {
            // Not connected — connect first, query will be sent on open
            connect()
            return
        }
        try {
            webSocket?.send(JSONObject().put("q", clean).toString())
        } catch (_: Exception) {}
    }

    fun close() {
        // Cleared before closing so sendQuery stops using this socket and opens a new one instead.
        isOpen.set(false)
        isConnecting.set(false)
        try { webSocket?.close(1000, "close") } catch (_: Exception) {}
        webSocket = null
    }
}
