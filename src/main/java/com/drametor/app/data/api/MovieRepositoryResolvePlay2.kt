/*
 * Resolves playback qualities for a title. Ids prefixed "ug:" or "pd:" go straight to getPlay;
 * others first pass a permit check, then a shared 45-second direct resolve step, whose two
 * outcomes are merged by resolution with an optional getPlay tail. If the merge is empty, misses
 * are logged and a full getPlay is the fallback.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.PlayResponse
import com.drametor.app.data.model.Quality
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

// Resolver playback: resolver direct lebih dulu, /play (getPlay) sebagai pelengkap
// per-resolusi + caption. ug:/pd: -> langsung getPlay.

internal suspend fun MovieRepository.resolvePlay2(
    sid: String,
    dp: String,
    se: String?,
    ep: String?,
    total: Int?
): Result<PlayResponse> {
    if (sid.startsWith("ug:") || sid.startsWith("pd:")) return getPlay(sid, dp, se, ep, total)

    when (getResolvePermit(sid, dp, se, ep)) {
        PermitResult.Denied -> return Result.failure(PremiumRequiredException())
        PermitResult.NetworkError -> {
            postResolveLog("permit", sid, "network", "permit unreachable")
            // Strict: show di luar S1 E1-E2 dan hentai/adult/midnight tidak boleh lewat saat permit down.
            // Movie (bukan show/adult) tetap boleh lewat, langsung ke getPlay.
            val isShow = se != null || ep != null
            // A missing or unparsable season or episode counts as 1, so se=null, ep="3" gives
            // si=1, ei=3, which is blocked because ei > 2.
            val si = se?.toIntOrNull() ?: 1
            val ei = ep?.toIntOrNull() ?: 1
            // These are plain substring checks on dp, and any match blocks both shows and movies.
            val adultOrMn = dp.contains("hentai") || dp.contains("adult") || dp.contains("midnight")
            if ((isShow && (si > 1 || ei > 2)) || adultOrMn) {
                return Result.failure(PremiumRequiredException())
            }
            return getPlay(sid, dp, se, ep, total)
        }
        PermitResult.Granted -> Unit
    }

    // Semua langkah direct dibatasi 45s bersama.
    var h5: MbDirect.Outcome = MbDirect.Outcome.Miss("skip", "")
    var pi: MbPlayInfo.Outcome = MbPlayInfo.Outcome.Miss("skip", "")
    try {
        // One timeout covers the whole block; on expiry both outcomes become a Miss with code
        // "timeout".
        withTimeout(45_000) {
            val h5Ref = Ref.ObjectRef<MbDirect.Outcome?>()
            val piRef = Ref.ObjectRef<MbPlayInfo.Outcome?>()
            ResolvePlayBlock(h5Ref, piRef, this@resolvePlay2, sid, dp, se, ep).run()
            // A ref left null keeps the earlier "skip" Miss.
            h5 = h5Ref.element ?: h5; pi = piRef.element ?: pi
        }
    } catch (e: TimeoutCancellationException) {
        val msg = "direct resolve exceeded 45s"
        postResolveLog("direct", sid, "timeout", msg)
        h5 = MbDirect.Outcome.Miss("timeout", msg)
        pi = MbPlayInfo.Outcome.Miss("timeout", msg)
    }
    val h5Out = h5
    val piOut = pi

    // Tail: /play opsional; kegagalannya diabaikan (null).
    val tail = try { getPlay(sid, dp, se, ep, total).getOrNull() } catch (e: Exception) { null }

    val map = LinkedHashMap<Int, Quality>()
    if (piOut is MbPlayInfo.Outcome.Ready) {
        for (it in piOut.items) {
            // putIfAbsent keeps the first item per resolution, so play-info entries, added first,
            // take precedence over direct entries at the same resolution.
            map.putIfAbsent(
                it.res,
                Quality(
                    res = it.res,
                    direct = it.url,
                    proxied = proxiedUrl(sid, dp, se, ep, it.res),
                    size = it.size?.toString()
                )
            )
        }
    }
    if (h5Out is MbDirect.Outcome.Ready) {
        for (it in h5Out.items) {
            map.putIfAbsent(
                it.res,
                Quality(
                    res = it.res,
                    direct = it.url,
                    proxied = proxiedUrl(sid, dp, se, ep, it.res),
                    size = it.size?.toString()
                )
            )
        }
    }
    // Gabungkan hasil tail: isi resolusi yang belum ada, atau ganti bila ukurannya lebih besar.
    if (tail != null && tail.qualities.isNotEmpty()) {
        for (q in tail.qualities) {
            val cur = map[q.res]
            // A null or unparsable size counts as 0, so a tail entry with size "2000" replaces a
            // current entry with size null, while equal sizes keep the current entry.
            val curSz = cur?.size?.toLongOrNull() ?: 0L
            val newSz = q.size?.toLongOrNull() ?: 0L
            if (cur == null || newSz > curSz) map[q.res] = q
        }
    }

    // Highest resolution comes first, e.g. 1080, 720, 480, and that first one is the default
    // quality.
    val urls = map.values.sortedByDescending { it.res }
    if (urls.isNotEmpty()) {
        // Autoquality default = resolusi tertinggi.
        return Result.success(PlayResponse(urls, urls.first().res, tail?.captions ?: emptyList()))
    }
    // Tak ada hasil -> log miss direct, lalu fallback ke getPlay penuh.
    (h5Out as? MbDirect.Outcome.Miss)?.let { postResolveLog("direct_h5", sid, it.code, it.message) }
    (piOut as? MbPlayInfo.Outcome.Miss)?.let { postResolveLog("direct_pi", sid, it.code, it.message) }
    // Reached only when no source produced any quality.
    return getPlay(sid, dp, se, ep, total)
}

/** URL `/stream` pada base aktif untuk resolusi [res]; null bila gagal dibangun. */
private fun proxiedUrl(sid: String, dp: String, se: String?, ep: String?, res: Int): String? = try {
    // The URL is built on every call from the currently active base; any exception while building
    // it gives null instead of failing the resolve.
    val base = com.drametor.app.data.api.ApiClient.activeBaseUrl.trimEnd('/')
    buildString {
        append(base)
        append("/stream?key=")
        append("YOUR_STREAM_KEY")
        append("&sid=")
        append(java.net.URLEncoder.encode(sid, "UTF-8"))
        append("&dp=")
        append(java.net.URLEncoder.encode(dp, "UTF-8"))
        // Blank season and episode values are left out rather than sent empty.
        if (!se.isNullOrBlank()) append("&se=").append(java.net.URLEncoder.encode(se, "UTF-8"))
        if (!ep.isNullOrBlank()) append("&ep=").append(java.net.URLEncoder.encode(ep, "UTF-8"))
        append("&r=").append(res)
    }
} catch (e: Exception) {
    null
}
