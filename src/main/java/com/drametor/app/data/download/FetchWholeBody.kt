/*
 * Streams a URL into the part file over one HttpURLConnection, resuming from the existing file
 * length when the server answers 206. The connection is tracked by DownloadCenter while in use,
 * then always untracked and disconnected.
 */
package com.drametor.app.data.download

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

internal fun fetchWholeBody(part: File, url: String, key: String, knownTotal: Long, onProgress: (Long, Long) -> Unit) {
    val resumeOffset = if (part.exists()) part.length() else 0L
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20_000; readTimeout = 45_000; instanceFollowRedirects = true
        DownloadCenter.applyHeaders(this, url); setRequestProperty("Accept", "*/*")
        if (resumeOffset > 0) setRequestProperty("Range", "bytes=$resumeOffset-")
    }
    DownloadCenter.trackConn(key, conn)
    try {
        val code = conn.responseCode
        // A 429 becomes RateLimitedException with the Retry-After seconds; any other code besides
        // 200 and 206 fails.
        if (code == 429) throw RateLimitedException(conn.retryAfterSecs())
        if (code != 200 && code != 206) throw IllegalStateException("HTTP $code")
        val cr = conn.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull()
        // Prefers the Content-Range size, e.g. "bytes 100-999/1000" gives 1000. Otherwise a 206
        // adds the resume offset to the body length; failing that, it uses the plain length, then
        // knownTotal, else -1.
        val total = cr
            ?: if (code == 206 && conn.contentLengthLong > 0) conn.contentLengthLong + resumeOffset
            else conn.contentLengthLong.takeIf { it > 0 } ?: knownTotal.takeIf { it > 0 } ?: -1L
        val ok206 = code == 206 && resumeOffset > 0
        RandomAccessFile(part, "rw").use { raf ->
            if (ok206) raf.seek(resumeOffset) else raf.setLength(0)
            var written = if (ok206) resumeOffset else 0L
            onProgress(written, total)
            conn.inputStream.use { inp ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = inp.read(buf); if (n < 0) break
                    raf.write(buf, 0, n); written += n; onProgress(written, total)
                }
            }
        }
    } finally {
        DownloadCenter.untrackConn(key, conn)
        conn.disconnect()
    }
}
