/*
 * Wraps the app's remote API for catalogue, playback, short-drama, novel, AI and premium calls,
 * and returns results as Kotlin Result values or small status types. Each suspend method moves to
 * Dispatchers.IO and calls the primary service. Many methods then retry once on the node at
 * ApiClient.NODES[1]; on double failure only the fallback's exception is reported. The companion
 * object holds the session, device id and resolve-config cache that all instances read. Callers
 * can pass any failure to friendlyError to get text for the UI. Some responses are cleaned of null
 * fields before they are returned.
 */
package com.drametor.app.data.api

import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.model.AiRequest
import com.drametor.app.data.model.AppVersionResponse
import com.drametor.app.data.model.CategoryResponse
import com.drametor.app.data.model.ChapterPagesResponse
import com.drametor.app.data.model.CheckoutRequest
import com.drametor.app.data.model.CheckoutResponse
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.model.UserStatuses
import com.drametor.app.data.model.NovelDetailResponse
import com.drametor.app.data.model.NovelsSearchResponse
import com.drametor.app.data.model.NovelsTrendingResponse
import com.drametor.app.data.model.PdEpisode
import com.drametor.app.data.model.PdEpisodesResponse
import com.drametor.app.data.model.PdItem
import com.drametor.app.data.model.PdResolveResponse
import com.drametor.app.data.model.PdramasResponse
import com.drametor.app.data.model.PlayResponse
import com.drametor.app.data.model.PremiumCountriesResponse
import com.drametor.app.data.model.PremiumPlansResponse
import com.drametor.app.data.model.PremiumStatusResponse
import com.drametor.app.data.model.SearchResponse
import com.drametor.app.data.model.ShortsResponse
import com.drametor.app.data.model.VerifyPaymentRequest
import com.drametor.app.data.model.VerifyPaymentResponse
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Instances keep no state of their own besides the service reference; anything shared between
 * calls lives in the companion object.
 */
class MovieRepository {
    /**
     * The primary service is read from ApiClient once, when the repository is built. The fallback
     * service is looked up again on every call through getServiceForNode.
     */
    internal val service = ApiClient.service

    /**
     * Convert thrown errors into user-facing messages.
     * Walks the cause chain so a wrapped HttpException is still surfaced;
     * the generic "check your connection" message is only used when no
     * HttpException is found.
     */
    fun friendlyError(t: Throwable): String {
        // The first HttpException in the cause chain decides the message.
        var http: HttpException? = null
        // Walks the whole cause chain. For example, an IOException wrapping an HttpException with
        // code 403 still gives the 403 path below.
        var cur: Throwable? = t
        while (cur != null) {
            // The null check keeps the outermost HttpException when several are nested.
            if (cur is HttpException && http == null) http = cur
            cur = cur.cause
        }
        // Any failure with no HttpException in its chain, such as a timeout or DNS error, ends
        // here with the connection message.
        val e = http ?: return "Network problem — check your connection."
        // A failure while reading the error body is treated as an empty body, so the status-code
        // branches below still apply.
        val raw = try {
            e.response()?.errorBody()?.string() ?: ""
        } catch (_: Exception) { "" }
        // Takes the quoted string value of the first "error" key. For a body of
        // {"error":"premium_required"} the code is premium_required. A numeric value, or no body
        // at all, leaves the code empty.
        val code = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1) ?: ""
        // The detail text is used only as the message for unreleased titles and as the condition
        // for the upstream branch.
        val realDetail = Regex("\"detail\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1) ?: ""
        // Server error codes are checked before HTTP status codes. A 404 whose body carries
        // premium_required therefore gets the Premium message and not the unavailable one.
        return when {
            // Server explicitly tells us this title has not been released yet.
            code == "unreleased" ->
                realDetail.ifBlank { "This title has not been released yet — full video is not yet available." }
            // Each of these codes maps to a fixed message whatever the HTTP status is.
            code == "not_available" -> "This title has no playable source right now. Try another episode or title."
            code == "premium_required" -> "This episode needs Premium — upgrade in the app."
            code == "resolve_failed" -> "This episode's stream is temporarily unavailable. Try again in a moment."
            code == "episodes_failed" -> "Couldn't load the episode list for this series."
            // An upstream code with a blank detail falls through to the status-code checks, and
            // then to the generic message with the number.
            code == "upstream" && realDetail.isNotBlank() -> "The provider is having trouble. Pull to retry in a moment."
            // These status-code branches are reached only when the body has no recognised error
            // code.
            e.code() == 404 -> "This title is unavailable right now."
            e.code() == 403 -> "This episode needs Premium — upgrade in the app."
            e.code() == 401 -> "Session expired. Reopen the app."
            else -> "Couldn't load this video (error ${e.code()})."
        }
    }

    /**
     * The fields are volatile, so a value written on one thread is seen by the IO-dispatcher
     * threads that read it inside the request methods.
     */
    companion object {
        // Signed-in session whose userId/exp/sig are sent with play and resolve requests.
        @Volatile var session: GoogleAuth.Session = GoogleAuth.Session()

        /** Anonymous device identifier sent with resolve and premium requests; a blank value is omitted. */
        @Volatile var deviceId: String = ""

        /** Cached resolve config. Null until the first successful getResolveConfigCached(). */
        @Volatile var resolveConfigCache: MbDirect.Config? = null
    }

    /**
     * The first page defaults to 0 here, while the other paged calls default to 1. If both nodes
     * throw, the primary's exception is dropped and the caller gets the fallback's.
     */
    suspend fun getDiscover(page: Int = 0): Result<DiscoverResponse> = withContext(Dispatchers.IO) {
        try {
            Result.success(service.getDiscover(page = page))
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                Result.success(fbService.getDiscover(page = page))
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /**
     * Same primary-then-fallback pattern. kind, page and limit are sent unchanged to both nodes.
     */
    suspend fun getCategory(kind: String, page: Int = 1, limit: Int = 24): Result<CategoryResponse> = withContext(Dispatchers.IO) {
        try {
            Result.success(service.getCategory(kind = kind, page = page, limit = limit))
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                Result.success(fbService.getCategory(kind = kind, page = page, limit = limit))
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /**
     * sid is optional and is sent as null when the caller omits it.
     */
    suspend fun getDetail(dp: String, sid: String? = null): Result<MovieDetailResponse> = withContext(Dispatchers.IO) {
        try {
            Result.success(service.getDetail(dp = dp, sid = sid))
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                Result.success(fbService.getDetail(dp = dp, sid = sid))
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /**
     * Playback request that carries signed-in credentials when there are any.
     */
    suspend fun getPlay(sid: String, dp: String, se: String? = null, ep: String? = null, total: Int? = null): Result<PlayResponse> = withContext(Dispatchers.IO) {
        // The session is read once, so the primary and fallback attempts send the same credentials
        // even if sign-in changes in the meantime.
        val s = session
        // When signed out, all three credential fields are null for both attempts.
        val reqUserId = if (s.signedIn) s.userId.toString() else null
        val reqExp = if (s.signedIn) s.exp else null
        val reqSig = if (s.signedIn) s.sig else null
        try {
            Result.success(service.getPlay(sid = sid, dp = dp, se = se, ep = ep, total = total,
                tgId = reqUserId, tgExp = reqExp, tgSig = reqSig))
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                Result.success(fbService.getPlay(sid = sid, dp = dp, se = se, ep = ep, total = total,
                    tgId = reqUserId, tgExp = reqExp, tgSig = reqSig))
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /**
     * Thin wrapper that runs resolvePlay2 on the IO dispatcher with the same arguments.
     */
    suspend fun resolvePlay(sid: String, dp: String, se: String? = null, ep: String? = null, total: Int? = null): Result<PlayResponse> =
        withContext(Dispatchers.IO) { resolvePlay2(sid, dp, se, ep, total) }

    /** Asks the primary node, then the fallback node, whether this episode may be resolved.
     *  A 403 anywhere in the error chain means denied; other failures try the next node. */
    suspend fun getResolvePermit(sid: String, dp: String, se: String? = null, ep: String? = null): PermitResult = withContext(Dispatchers.IO) {
        // One session snapshot serves both node attempts in the loop below.
        val s = session
        val reqUserId = if (s.signedIn) s.userId.toString() else null
        val reqExp = if (s.signedIn) s.exp else null
        val reqSig = if (s.signedIn) s.sig else null
        // A blank device id is sent as null.
        val devId = deviceId.takeIf { it.isNotBlank() }
        // Both services are in the list before the first request, so the fallback lookup happens
        // even when the primary answers.
        for (svc in listOf(service, ApiClient.getServiceForNode(ApiClient.NODES[1]))) {
            try {
                val res = svc.getResolvePermit(sid = sid, dp = dp, se = se, ep = ep,
                    tgId = reqUserId, tgExp = reqExp, tgSig = reqSig, deviceId = devId)
                // The first node that answers decides the result. A reply with permit false gives
                // Denied without asking the fallback.
                return@withContext if (res.permit) PermitResult.Granted else PermitResult.Denied
            } catch (e: Exception) {
                var cur: Throwable? = e
                while (cur != null) {
                    // A 403 anywhere in the chain returns Denied at once and skips the remaining
                    // node. Any other error moves on to the next service.
                    if (cur is HttpException && cur.code() == 403) return@withContext PermitResult.Denied
                    cur = cur.cause
                }
            }
        }
        // Reached only when both nodes failed with no 403 in either error chain.
        PermitResult.NetworkError
    }

    /** Fetch the resolve config once and cache it; falls back to the default config. */
    suspend fun getResolveConfigCached(): MbDirect.Config = withContext(Dispatchers.IO) {
        // A cached config returns without any network call. Two callers racing before the first
        // fetch may both hit the network.
        resolveConfigCache?.let { return@withContext it }
        // Primary node first, then the fallback node.
        val cfg = try {
            MbDirect.Config.fromResponse(service.getResolveConfig())
        } catch (e1: Exception) {
            null
        } ?: try {
            val alt = ApiClient.getServiceForNode(ApiClient.NODES[1])
            MbDirect.Config.fromResponse(alt.getResolveConfig())
        } catch (e2: Exception) {
            null
        }
        // Only a config fetched from a node is cached. DEFAULT is returned uncached, so later
        // calls try the network again.
        if (cfg != null) {
            resolveConfigCache = cfg
            return@withContext cfg
        }
        return@withContext MbDirect.Config.DEFAULT
    }

    /** Diagnostic log POST for a resolve stage. */
    suspend fun postResolveLog(stage: String, sid: String, code: String, message: String) = withContext(Dispatchers.IO) {
        // Runs the log POST on the IO dispatcher and returns whatever postResolveLogCall returns.
        postResolveLogCall(stage, sid, code, message)
    }

    /** App version manifest: primary node, then the fallback node, then a static JSON file. */
    suspend fun getAppVersion(): Result<AppVersionResponse> = withContext(Dispatchers.IO) {
        // Order of attempts: primary node, fallback node, then a static manifest over plain HTTP.
        try {
            Result.success(service.getAppVersion())
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                Result.success(fbService.getAppVersion())
            } catch (e2: Exception) {
                // Both nodes failed: read the static manifest; on failure report the node error.
                try {
                    // This last step skips the service layer and its settings, and uses a direct
                    // HttpURLConnection.
                    val conn = URL("https://app-host.example/version.json")
                        .openConnection() as HttpURLConnection
                    // Each of the connect and read phases may take up to 7000 ms before an
                    // exception moves control to the outer catch.
                    conn.connectTimeout = 7000
                    conn.readTimeout = 7000
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Accept", "application/json")
                    val code = conn.responseCode
                    // A non-2xx status reports the fallback node's error e2, not a new error about
                    // the manifest.
                    if (code !in 200..299) {
                        Result.failure(e2)
                    } else {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        // The body is parsed straight into AppVersionResponse with a fresh Gson
                        // instance.
                        val resp = Gson().fromJson(body, AppVersionResponse::class.java)
                        Result.success(resp)
                    }
                } catch (e3: Exception) {
                    // Any failure in this step, including a parse error, also reports e2. The
                    // manifest error e3 is never shown to callers.
                    Result.failure(e2)
                }
            }
        }
    }

    /**
     * Same two-node pattern as the catalogue calls, with no cleanup of the response.
     */
    suspend fun getAppNotification(): Result<com.drametor.app.data.model.AppNotificationResponse> = withContext(Dispatchers.IO) {
        try {
            Result.success(service.getAppNotification())
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                Result.success(fbService.getAppNotification())
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /** VIP statuses of a signed-in account. The backend has no endpoint for them, so this fails and callers keep their state. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun getUserStatuses(provider: String, idToken: String): UserStatuses =
        throw UnsupportedOperationException("no user-status endpoint on the backend")

    /** Submits a movie/series request with optional notes. */
    suspend fun submitMovieRequest(title: String, notes: String = ""): Result<com.drametor.app.data.model.OkResponse> =
        withContext(Dispatchers.IO) { MovieRepositorySubmitMovieRequest(title, notes, this@MovieRepository)() }

    /** Reports this install's device id, with the linked account if any. */
    suspend fun postDeviceHeartbeat(deviceId: String, email: String? = null, userId: Long? = null) = withContext(Dispatchers.IO) { postDeviceHeartbeatCall(deviceId, email, userId) }

    /** Posts a crash report. */
    suspend fun postCrash(report: String, device: String) = withContext(Dispatchers.IO) { postCrashCall(report, device) }

    /** Search autocomplete suggestions. */
    suspend fun getSearchSuggestions(query: String): List<String> =
        withContext(Dispatchers.IO) { fetchSearchSuggestions(query) }

    /* ==========================================================
     *  Short-drama endpoints
     * ========================================================== */

    suspend fun getPdEpisodes(platform: String, url: String): Result<PdEpisodesResponse> = withContext(Dispatchers.IO) {
        // Episode titles and urls are cleaned on both the primary and the fallback path, so
        // callers never see null in those two fields.
        try {
            val res = service.getPdEpisodes(platform = platform, url = url)
            Result.success(res.copy(episodes = sanitizeEpisodes(res.episodes)))
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                val res = fbService.getPdEpisodes(platform = platform, url = url)
                Result.success(res.copy(episodes = sanitizeEpisodes(res.episodes)))
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /** Fills null fields of short-drama items (blank titles become "Short Drama")
     *  and drops items that still have no title. */
    private fun sanitizePd(list: List<PdItem>?): List<PdItem> {
        // A null list becomes empty. An item with a null title and a null thumb comes out with the
        // title "Short Drama" and an empty thumb.
        val sanitized = (list ?: emptyList()).map { item ->
            item.copy(
                title = (item.title ?: "").ifBlank { "Short Drama" },
                platform = item.platform ?: "",
                thumb = item.thumb ?: "",
                url = item.url ?: "",
            )
        }
        return sanitized.filter { !(it.title ?: "").isBlank() }
    }

    /** Replaces null episode titles and urls with empty strings. */
    private fun sanitizeEpisodes(list: List<PdEpisode>?): List<PdEpisode> =
        (list ?: emptyList()).map { e -> e.copy(title = e.title ?: "", url = e.url ?: "") }

    /** Drops shorts without a sid, keeps the first item per sid and fills null fields. */
    private fun sanitizeShorts(list: List<MovieItem>): List<MovieItem> =
        list
            .filter { !it.sid.isNullOrBlank() }
            .distinctBy { it.sid ?: "" }
            .map { item ->
                item.copy(
                    sid = item.sid ?: "",
                    dp = item.dp ?: "",
                    title = (item.title ?: "").ifBlank { "Short Drama" },
                    year = item.year ?: "",
                    rating = item.rating ?: "",
                    poster = item.poster ?: "",
                    genre = item.genre ?: "",
                    country = item.country ?: "",
                    vj = item.vj ?: "",
                    desc = item.desc ?: "",
                    videoUrl = item.videoUrl ?: "",
                    platform = item.platform ?: "",
                    url = item.url ?: "",
                    genreTags = item.genreTags?.filter { !it.isNullOrBlank() }?.map { it ?: "" } ?: emptyList(),
                    totalEpisodes = item.totalEpisodes.coerceAtLeast(0),
                )
            }

    /**
     * Both paths pass items through sanitizeShorts. A page holding items with sids "a", "a" and a
     * blank sid yields a single item, the first "a".
     */
    suspend fun getShorts(page: Int = 1): Result<ShortsResponse> = withContext(Dispatchers.IO) {
        try {
            val res = service.getShorts(page = page)
            Result.success(res.copy(items = sanitizeShorts(res.items)))
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                val res = fbService.getShorts(page = page)
                Result.success(res.copy(items = sanitizeShorts(res.items)))
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /**
     * Unlike most calls here, no fallback node is tried. Any failure, including one while reading
     * the session, goes straight into Result.failure.
     */
    suspend fun resolvePd(platform: String, url: String, ep: Int = 1): Result<PdResolveResponse> = withContext(Dispatchers.IO) {
        try {
            // Sends the same signed-in credentials as getPlay, plus the device id that premium
            // checks use.
            val s = session
            val reqUserId = if (s.signedIn) s.userId.toString() else null
            val reqExp = if (s.signedIn) s.exp else null
            val reqSig = if (s.signedIn) s.sig else null
            // A blank device id is omitted.
            val devId = deviceId.takeIf { it.isNotBlank() }
            Result.success(service.resolvePd(platform = platform, url = url, ep = ep,
                tgId = reqUserId, tgExp = reqExp, tgSig = reqSig, deviceId = devId))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * platform may be null, so it is optional for the request. Items are cleaned by sanitizePd on
     * both paths.
     */
    suspend fun getPdramas(genre: String, platform: String? = null, limit: Int = 12): Result<PdramasResponse> = withContext(Dispatchers.IO) {
        try {
            val res = service.getPdramas(genre = genre, platform = platform, limit = limit)
            Result.success(res.copy(items = sanitizePd(res.items)))
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                val res = fbService.getPdramas(genre = genre, platform = platform, limit = limit)
                Result.success(res.copy(items = sanitizePd(res.items)))
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /**
     * Runs the search helper object on the IO dispatcher, passing this repository and the page.
     */
    suspend fun search(query: String, page: Int = 1): Result<SearchResponse> = withContext(Dispatchers.IO) { MovieRepositorySearch(query, this@MovieRepository, page)() }

    /* ==========================================================
     *  Novels
     * ========================================================== */

    suspend fun getNovelsTrending(page: Int = 1, limit: Int = 20): Result<NovelsTrendingResponse> = withContext(Dispatchers.IO) {
        // Primary node only. Novel trending has no fallback attempt.
        try {
            Result.success(service.getNovelsTrending(page = page, limit = limit))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Primary node only. The query is passed through unchanged.
     */
    suspend fun searchNovels(query: String): Result<NovelsSearchResponse> = withContext(Dispatchers.IO) {
        try {
            Result.success(service.searchNovels(query = query))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Delegates to fetchNovelDetail with source first and id second, the same order as this
     * method's parameters.
     */
    suspend fun getNovelDetail(source: String, id: String): Result<NovelDetailResponse> = withContext(Dispatchers.IO) { fetchNovelDetail(source, id) }

    /**
     * The parameters arrive as id then source, but fetchChapterPages takes source first. The
     * source defaults to mangadex when the caller omits it.
     */
    suspend fun getChapterPages(id: String, source: String = "mangadex"): Result<ChapterPagesResponse> = withContext(Dispatchers.IO) { fetchChapterPages(source, id) }

    /**
     * Only the text field of the AI response is returned. The rest of the reply is dropped.
     */
    suspend fun askAi(prompt: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            Result.success(service.askAi(AiRequest(prompt)).text)
        } catch (e: Exception) {
            try {
                val fbService = ApiClient.getServiceForNode(ApiClient.NODES[1])
                Result.success(fbService.askAi(AiRequest(prompt)).text)
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }

    /* ---------- Premium ---------- */
    suspend fun getPremiumPlans(country: String? = null): Result<PremiumPlansResponse> = withContext(Dispatchers.IO) { try { Result.success(service.getPremiumPlans(country = country)) } catch (e: Exception) { Result.failure(e) } }
    /**
     * Primary node only for countries, checkout and payment verification. These calls are never
     * repeated on the fallback node.
     */
    suspend fun getPremiumCountries(): Result<PremiumCountriesResponse> = withContext(Dispatchers.IO) { try { Result.success(service.getPremiumCountries()) } catch (e: Exception) { Result.failure(e) } }
    suspend fun checkoutPremium(req: CheckoutRequest): Result<CheckoutResponse> = withContext(Dispatchers.IO) { try { Result.success(service.checkout(request = req)) } catch (e: Exception) { Result.failure(e) } }
    /**
     * The current deviceId is sent as it is, blank or not, unlike the other calls, which turn a
     * blank id into null.
     */
    suspend fun verifyPremiumPayment(txRef: String, userId: Long): Result<VerifyPaymentResponse> = withContext(Dispatchers.IO) { try { Result.success(service.verifyPayment(request = VerifyPaymentRequest(txRef, userId, deviceId))) } catch (e: Exception) { Result.failure(e) } }
    /**
     * The blank id becomes null once here and is reused for the fallback attempt. As before, only
     * the fallback's error reaches the caller.
     */
    suspend fun getPremiumStatus(userId: Long): Result<PremiumStatusResponse> = withContext(Dispatchers.IO) { val devId = deviceId.takeIf { it.isNotBlank() }; try { Result.success(service.getPremiumStatus(userId = userId, deviceId = devId)) } catch (e: Exception) { try { Result.success(ApiClient.getServiceForNode(ApiClient.NODES[1]).getPremiumStatus(userId = userId, deviceId = devId)) } catch (e2: Exception) { Result.failure(e2) } } }

}
