/*
 * Downloads a URL into the part file after probing it. Large ranged resources are fetched as
 * parallel chunk files on the IO dispatcher and then merged; anything else goes through one
 * whole-body fetch. Progress is reported as cumulative bytes against the total, and the chunk
 * workers share one atomic counter for it.
 */
package com.drametor.app.data.download

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun fetchFile(
    key: String, url: String, part: File, onProgress: (Long, Long) -> Unit,
) {
    val (total, ranged) = DownloadCenter.probe(key, url)
    // Ranged downloads of at least 6 MiB are split into up to 4 parallel chunks.
    if (ranged && total > 0 && total >= 6_291_456L) {
        // Chunk count is the total in 2 MiB units, rounded up and capped at 4; e.g. 7 MiB gives 4,
        // and the 6 MiB minimum gives 3.
        val n = 4.coerceAtMost(((total + 2_097_151L) / 2_097_152L).toInt().coerceAtLeast(1))
        // Ceiling division lets the n chunks cover every byte; e.g. total 10 with n 3 gives size
        // 4.
        val size = (total + n - 1) / n
        val chunks = (0 until n).map { i -> File("${part.absolutePath}.c$i") }
        // Seed progress with what earlier chunks already have on disk.
        val done = AtomicLong(chunks.sumOf { if (it.exists()) it.length() else 0L })
        onProgress(done.get(), total)
        coroutineScope {
            (0 until n).map { i ->
                launch(Dispatchers.IO) {
                    val start = i * size
                    // The last chunk is clipped to total-1, so with total 10 and size 4 it spans
                    // bytes 8..9.
                    val end = minOf(start + size - 1, total - 1)
                    DownloadCenter.downloadRange(key, url, start, end, chunks[i]) { delta ->
                        onProgress(done.addAndGet(delta), total)
                    }
                }
            }.joinAll()
        }
        // Reached only after every chunk job has joined; if a chunk fails, coroutineScope rethrows
        // before this merge.
        DownloadCenter.mergeChunks(part, chunks)
        onProgress(part.length(), total)
    } else {
        DownloadCenter.fetchWhole(key, url, part, total, onProgress)
    }
}
