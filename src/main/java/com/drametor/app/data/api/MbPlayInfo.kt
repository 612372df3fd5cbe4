/*
 * Fetches direct stream URLs for a title from the play-info endpoint in two HTTP steps over
 * MbDirect's client. The first step is an auth call whose Set-Cookie headers yield a token. The
 * second is play-info, sent with that token as a bearer. The cached resolve config is used when
 * present, else MbDirect's default. Each failure, including a thrown one, comes back as a Miss
 * with a short code instead of an exception, and a Ready list is sorted with the highest
 * resolution first.
 */
package com.drametor.app.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

/**
 * The h5 API's play-info streams of a title (or of episode [se]/[ep] of a show), the second direct
 * resolver beside MbDirect's downloads. It uses the same config and auth token as MbDirect.
 */
object MbPlayInfo {
    /**
     * size is null when the stream reports no size or a non-positive one.
     */
    data class Item(val res: Int, val url: String, val size: Long?)

    sealed interface Outcome {
        data class Ready(val items: List<Item>) : Outcome
        data class Miss(val code: String, val message: String) : Outcome
    }

    /**
     * Runs on IO because both calls use the blocking execute(). The default se and ep of 0 are
     * sent as they are.
     */
    suspend fun resolve(sid: String, se: Int = 0, ep: Int = 0): Outcome = withContext(Dispatchers.IO) {
        try {
            val cfg = MovieRepository.resolveConfigCache ?: MbDirect.Config.DEFAULT
            val authUrl = (cfg.baseApi + cfg.authPath).toHttpUrlOrNull()
                ?: return@withContext Outcome.Miss("bad_config", "bad base_api")
            val authReq = Request.Builder()
                .url(authUrl.newBuilder().addQueryParameter("appName", cfg.appName).build())
                .header("User-Agent", cfg.userAgent).header("x-client-info", cfg.clientInfo).get().build()
            val token = MbDirect.http.newCall(authReq).execute().use { r ->
                if (!r.isSuccessful) return@withContext Outcome.Miss("auth_${r.code}", "auth refresh HTTP ${r.code}")
                MbDirect.extractToken(r.headers("Set-Cookie"))
            } ?: return@withContext Outcome.Miss("auth_notoken", "no token in auth response")
            val url = "${cfg.baseApi}/subject/play-info".toHttpUrlOrNull()!!.newBuilder()
                .addQueryParameter("subjectId", sid)
                .addQueryParameter("se", se.toString())
                .addQueryParameter("ep", ep.toString()).build()
            val req = Request.Builder().url(url)
                .header("User-Agent", cfg.userAgent).header("origin", cfg.origin).header("referer", cfg.referer)
                .header("authorization", "Bearer $token").get().build()
            MbDirect.http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext Outcome.Miss("play_${r.code}", "play-info HTTP ${r.code}")
                val body = JSONObject(r.body?.string().orEmpty())
                val streams = body.optJSONObject("data")?.optJSONArray("streams")
                    ?: return@withContext Outcome.Miss("pi_empty", "no streams")
                val out = ArrayList<Item>()
                for (i in 0 until streams.length()) {
                    val s = streams.optJSONObject(i) ?: continue
                    val u = s.optString("url", "").trim()
                    if (u.isBlank()) continue
                    // Only the digits count, so "1080P" gives 1080, and a value without digits
                    // falls back to 720. The key "resolutions" wins over "resolution" when both
                    // are present.
                    val res = s.optString("resolutions", s.optString("resolution", "")).filter(Char::isDigit).toIntOrNull() ?: 720
                    out.add(Item(res, u, s.optLong("size", 0).takeIf { it > 0 }))
                }
                if (out.isEmpty()) Outcome.Miss("pi_empty", "zero streams") else Outcome.Ready(out.sortedByDescending { it.res })
            }
        } catch (e: Exception) {
            // The message is capped at 160 characters, class name included.
            Outcome.Miss("exception", "${e::class.java.simpleName}: ${e.message}".take(160))
        }
    }
}
