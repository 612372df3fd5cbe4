/*
 * Resolves download links and runs title searches against a remote h5 API over one shared OkHttp
 * client. Both resolve and search first GET the auth path, pull a token out of its Set-Cookie
 * headers with extractToken, then send that token as a Bearer header to the download or search
 * endpoint. Config carries the endpoint paths and header values: DEFAULT is the built-in baseline,
 * and fromResponse builds one from a fetched response, filling blank fields from DEFAULT. resolve
 * reports each failure as an Outcome.Miss code, search returns null, and fetchDownloads collapses
 * its failures to null so resolve can try a fallback episode.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.model.ResolveConfigResponse
import com.drametor.app.data.model.SearchResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Direct, in-app MovieBox h5 resolver.
 *
 * Flow:
 *   1. GET  {baseApi}{authPath}?appName=...   → Set-Cookie: token=...
 *   2. GET  {baseApi}{downloadPath}?subjectId=[&detailPath=][&se=&ep=]
 *           with header  authorization: Bearer <token>
 *   3. data.downloads[] → [{url,resolution<int>,size<long>}]
 */
object MbDirect {

    /**
     * One download link: res is the resolution (720 when the server gives none or a non-positive
     * value), and size is null when unknown.
     */
    data class Item(val res: Int, val url: String, val size: Long?)

    sealed interface Outcome {
        data class Ready(val items: List<Item>) : Outcome
        /**
         * Codes produced by resolve are bad_config, auth_<HTTP status>, auth_notoken, dl_empty and
         * exception; only the exception message is cut to 160 characters.
         */
        data class Miss(val code: String, val message: String) : Outcome
    }

    /** Constants for the direct API calls. */
    data class Config(
        val baseApi: String,
        val authPath: String,
        val appName: String,
        val downloadPath: String,
        val userAgent: String,
        val clientInfo: String,
        val origin: String,
        val referer: String,
        // Atlantic catalogue client; defaults come from JVM system properties when set.
        var atlanticClientEnabled: Boolean = System.getProperty("drametor.atlanticClientEnabled")?.toBoolean() ?: false,
        var atlanticTmdbBase: String = System.getProperty("drametor.atlanticTmdbBase") ?: "",
        var atlanticResolveUrl: String = System.getProperty("drametor.atlanticResolveUrl") ?: "",
        var atlanticFallbackUrl: String = System.getProperty("drametor.atlanticFallbackUrl") ?: "",
    ) {
        companion object {
            // Built-in baseline; also supplies the values missing from a fetched config.
            val DEFAULT = Config(
                // The setting drametor.h5Base points the built-in base elsewhere (this machine in runs and tests).
                baseApi = System.getProperty("drametor.h5Base") ?: "https://h5-api.aoneroom.com/wefeed-h5api-bff",
                authPath = "/app/get-latest-app-pkgs",
                appName = "moviebox",
                downloadPath = "/subject/download",
                userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/146.0.0.0 Safari/537.36",
                clientInfo = """{"timezone":"Africa/Nairobi"}""",
                origin = "https://videodownloader.site",
                referer = "https://videodownloader.site/",
            )

            fun fromResponse(r: ResolveConfigResponse): Config? {
                if (r.baseApi.isBlank() || r.downloadPath.isBlank()) return null
                return Config(
                    baseApi = r.baseApi.trimEnd('/'),
                    authPath = r.authPath.ifBlank { DEFAULT.authPath },
                    appName = r.authQuery["appName"] ?: DEFAULT.appName,
                    downloadPath = r.downloadPath,
                    userAgent = r.userAgent.ifBlank { DEFAULT.userAgent },
                    clientInfo = r.clientInfo.ifBlank { DEFAULT.clientInfo },
                    origin = r.origin.ifBlank { DEFAULT.origin },
                    referer = r.referer.ifBlank { DEFAULT.referer },
                )
            }
        }
    }

    // HTTP client using the fallback DNS resolver.
    internal val http: OkHttpClient by lazy {
        // Built on first use and then shared by every resolve, fetchDownloads and search call. A
        // single read may wait 20 s and a connect 12 s, but the whole call is cut off at 35 s.
        OkHttpClient.Builder()
            .dns(FallbackDns)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            // Hard ceiling for the whole call.
            .callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Case-insensitive; group 1 captures the cookie value up to the next ';', with optional spaces
     * allowed before the name.
     */
    private val tokenRegex = Regex("""(?i)(?:^|;)\s*token=([^;]+)""")

    /**
     * Tries the headers in order and returns the first non-blank token, trimmed; an empty list or
     * no match gives null. Example: "sid=1; token=abc; Path=/" becomes ";sid=1; token=abc;
     * Path=/", the match follows the "; " and group 1 is "abc". "auth_token=x" does not match
     * because the name is preceded by "_", not by ';' or the start.
     */
    internal fun extractToken(setCookieHeaders: List<String>): String? {
        for (sc in setCookieHeaders) {
            // Match a `token=` cookie only at the start of the header or right
            // after a `;`, so names like `auth_token=` are not taken. The header
            // is tried with a leading `;` first, then as it is.
            val m = tokenRegex.find(";" + sc) ?: tokenRegex.find(sc)
            // A value of only spaces, as in "token= ;", trims to blank and is skipped so the next
            // header is tried.
            val v = m?.groupValues?.getOrNull(1)?.trim().orEmpty()
            if (v.isNotBlank()) return v
        }
        return null
    }

    /**
     * Resolve download URLs directly. [se]/[ep] are the episode numbers (null
     * for a movie). Tries the request as given first; if that yields nothing
     * and [se] or [ep] is missing, retries with season 1, episode 1.
     */
    suspend fun resolve(
        cfg: Config,
        sid: String,
        dp: String,
        se: String?,
        ep: String?,
    ): Outcome = withContext(Dispatchers.IO) {
        // Network errors, timeouts and JSON errors thrown here all end in Miss("exception", ...);
        // fetchDownloads catches its own errors and never reaches this handler.
        try {
            // toHttpUrlOrNull gives null when the joined string is not an http or https URL.
            val authUrl = (cfg.baseApi + cfg.authPath).toHttpUrlOrNull()
                ?: return@withContext Outcome.Miss("bad_config", "bad base_api")
            val authReq = Request.Builder()
                .url(authUrl.newBuilder().addQueryParameter("appName", cfg.appName).build())
                .header("accept", "application/json")
                .header("content-type", "application/json")
                .header("origin", "https://123movienow.cc")
                .header("referer", "https://123movienow.cc/")
                .header("User-Agent", cfg.userAgent)
                .header("x-client-info", cfg.clientInfo)
                .header("x-request-lang", "en")
                .get().build()

            // use closes the response before returning; a non-2xx status returns auth_<code>
            // straight out of withContext, and a null token falls through to auth_notoken.
            val token = http.newCall(authReq).execute().use { r ->
                if (!r.isSuccessful) return@withContext Outcome.Miss("auth_${r.code}", "auth refresh HTTP ${r.code}")
                extractToken(r.headers("Set-Cookie"))
            } ?: return@withContext Outcome.Miss("auth_notoken", "no token in auth response")

            val dlUrl = (cfg.baseApi + cfg.downloadPath).toHttpUrlOrNull()
                ?: return@withContext Outcome.Miss("bad_config", "bad download path")

            // 1) as requested (the whole title when se/ep are not numbers)
            var items = fetchDownloads(dlUrl, sid, dp, cfg, token, se?.toIntOrNull(), ep?.toIntOrNull())
            // 2) fallback: season 1, episode 1 when se or ep was not given
            if (items == null && (se == null || ep == null)) {
                // The retry runs only when the first call gave null and se or ep was null.
                // Example: se="2", ep=null sends no se/ep first, because they go only as a pair,
                // then retries with se=1, ep=1. A non-numeric se such as "x" becomes null for the
                // request but gets no retry.
                items = fetchDownloads(dlUrl, sid, dp, cfg, token, 1, 1)
            }
            if (items == null) return@withContext Outcome.Miss("dl_empty", "zero usable links")
            // sortedByDescending is stable, so links of equal resolution keep the server's order.
            Outcome.Ready(items.sortedByDescending { it.res })
        } catch (e: Exception) {
            Outcome.Miss("exception", "${e::class.java.simpleName}: ${e.message}".take(160))
        }
    }

    /**
     * Returns null for a non-2xx status, a code other than 0, a missing data.downloads array, any
     * exception, or when no entry survives filtering. resolve cannot tell these apart and reports
     * them all as dl_empty.
     */
    private fun fetchDownloads(
        base: HttpUrl,
        sid: String,
        dp: String,
        cfg: Config,
        token: String,
        se: Int?,
        ep: Int?,
    ): List<Item>? {
        val u = base.newBuilder().addQueryParameter("subjectId", sid).apply {
            // detailPath is added only when ResolveUtil.shouldSendDetailPath accepts it; subjectId
            // is always sent.
            if (ResolveUtil.shouldSendDetailPath(dp)) addQueryParameter("detailPath", dp)
            // se and ep are sent together or not at all, so a single number never reaches the
            // server.
            if (se != null && ep != null) {
                addQueryParameter("se", se.toString())
                addQueryParameter("ep", ep.toString())
            }
        }.build()
        val req = Request.Builder().url(u)
            .header("accept", "application/json")
            .header("User-Agent", cfg.userAgent)
            .header("origin", cfg.origin)
            .header("referer", cfg.referer)
            .header("authorization", "Bearer $token")
            .get().build()
        return try {
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return null
                // A missing body parses as "", which throws a JSONException that the outer catch
                // turns into null.
                val body = JSONObject(r.body?.string().orEmpty())
                // An absent code reads as -1 and counts as failure, like any non-zero code.
                if (body.optInt("code", -1) != 0) return null
                val arr = body.optJSONObject("data")?.optJSONArray("downloads") ?: return null
                val out = ArrayList<Item>()
                for (i in 0 until arr.length()) {
                    val d = arr.optJSONObject(i) ?: continue
                    val url = d.optString("url", "").trim()
                    if (url.isBlank()) continue
                    // Skip stub-sized files; an unknown size (0 or less) is kept.
                    val size = d.optLong("size", 0).takeIf { it > 0 }
                    if (ResolveUtil.isStubSize(size)) continue
                    // A resolution that is missing, 0 or negative falls back to 720.
                    val res = d.optInt("resolution", 720).takeIf { it > 0 } ?: 720
                    out.add(Item(res, url, size))
                }
                out.ifEmpty { null }
            }
        } catch (_: Exception) { null }
    }

    // ── On-site search ─────────────────────────────────────────────────────────

    /** Search MovieBox for [keyword]; null on any failure. */
    suspend fun search(cfg: Config, keyword: String, page: Int = 1): SearchResponse? = withContext(Dispatchers.IO) {
        // Same token step as resolve, but every failure here, including HTTP errors and
        // exceptions, yields null with no reason attached.
        try {
            // 1) auth: same GET as resolve(), but only the token cookie is needed.
            val authUrl = (cfg.baseApi + cfg.authPath).toHttpUrlOrNull() ?: return@withContext null
            val authReq = Request.Builder()
                .url(authUrl.newBuilder().addQueryParameter("appName", cfg.appName).build())
                .header("accept", "application/json")
                .header("content-type", "application/json")
                .header("origin", "https://123movienow.cc")
                .header("referer", "https://123movienow.cc/")
                .header("User-Agent", cfg.userAgent)
                .header("x-client-info", cfg.clientInfo)
                .header("x-request-lang", "en")
                .get().build()
            val token = http.newCall(authReq).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                extractToken(r.headers("Set-Cookie"))
            } ?: return@withContext null

            // 2) search (POST /subject/search).
            val searchUrl = (cfg.baseApi + "/subject/search").toHttpUrlOrNull()
                ?: return@withContext null
            // perPage 20 is the same page size that the hasMore check below compares against.
            val payload = JSONObject().apply {
                put("keyword", keyword)
                put("page", page)
                put("perPage", 20)
                put("subjectType", 0)
            }.toString()
            val req = Request.Builder().url(searchUrl)
                .header("accept", "application/json")
                .header("content-type", "application/json")
                .header("origin", "https://123movienow.cc")
                .header("referer", "https://123movienow.cc/")
                .header("User-Agent", cfg.userAgent)
                .header("authorization", "Bearer $token")
                .post(payload.toRequestBody("application/json".toMediaType())).build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val js = JSONObject(r.body?.string().orEmpty())
                if (js.optInt("code", -1) != 0) return@withContext null
                val data = js.optJSONObject("data") ?: return@withContext null
                // The result array is read from "items" first and then from "list"; if neither is
                // present the search fails with null.
                val arr = data.optJSONArray("items") ?: data.optJSONArray("list") ?: return@withContext null
                // Map the results onto the shared MovieItem model.
                val items = ArrayList<MovieItem>(arr.length())
                for (i in 0 until arr.length()) {
                    val row = arr.optJSONObject(i) ?: continue
                    val sid = row.optString("subjectId", "")
                    if (sid.isBlank()) continue
                    val title = row.optString("title", "").ifBlank { "Untitled" }
                    // When detailPath is blank, "movies/<subjectId>" is used.
                    val detailPath = row.optString("detailPath", "").ifBlank { "movies/$sid" }
                    // When cover is an object without url, optString returns "" rather than null,
                    // so the string fallback is used only when cover is not an object at all.
                    val cover = row.optJSONObject("cover")?.optString("url")
                        ?: row.optString("cover", "")
                    val genre = row.optString("genre", "")
                    val rd = row.optString("releaseDate", "")
                    // "2021-05-01" gives "2021"; a release date shorter than four characters gives
                    // an empty year.
                    val year = if (rd.length >= 4) rd.substring(0, 4) else ""
                    val rating = row.optString("imdbRatingValue", "")
                    val country = row.optString("countryName", "")
                    // A row with no subjectType defaults to 1.
                    val type = row.optInt("subjectType", 1)
                    items.add(MovieItem(sid, detailPath, title, year, rating, cover, type, genre, country))
                }
                // A full page also counts as "more available".
                val hasMore = (data.optJSONObject("pager")?.optBoolean("hasMore", false) ?: false) ||
                    items.size >= 20
                // page is echoed from the argument, not read from the response.
                SearchResponse(items, page, hasMore)
            }
        } catch (_: Exception) { null }
    }
}
