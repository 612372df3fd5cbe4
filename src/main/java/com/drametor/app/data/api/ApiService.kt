/*
 * Declares the Retrofit endpoints the app calls as suspend functions, so each call must run inside
 * a coroutine and yields the decoded response model or throws. Every method sends a "key" query
 * parameter that defaults to API_KEY, so callers normally leave it out. Paths have no leading
 * slash, so Retrofit resolves them relative to the path of the base URL it is built with. GET
 * methods take only query parameters, and the POST methods add a request body that the configured
 * converter serialises.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.AiRequest
import com.drametor.app.data.model.AiResponse
import com.drametor.app.data.model.AppNotificationResponse
import com.drametor.app.data.model.AppVersionResponse
import com.drametor.app.data.model.CategoryResponse
import com.drametor.app.data.model.ChapterPagesResponse
import com.drametor.app.data.model.CheckoutRequest
import com.drametor.app.data.model.CheckoutResponse
import com.drametor.app.data.model.CrashReportRequest
import com.drametor.app.data.model.DeviceHeartbeatRequest
import com.drametor.app.data.model.DiscoverResponse
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.MovieRequestPayload
import com.drametor.app.data.model.NovelDetailResponse
import com.drametor.app.data.model.NovelsSearchResponse
import com.drametor.app.data.model.NovelsTrendingResponse
import com.drametor.app.data.model.OkResponse
import com.drametor.app.data.model.PdEpisodesResponse
import com.drametor.app.data.model.PdResolveResponse
import com.drametor.app.data.model.PdramasResponse
import com.drametor.app.data.model.PlayResponse
import com.drametor.app.data.model.PremiumCountriesResponse
import com.drametor.app.data.model.PremiumPlansResponse
import com.drametor.app.data.model.PremiumStatusResponse
import com.drametor.app.data.model.ResolveConfigResponse
import com.drametor.app.data.model.ResolveLogRequest
import com.drametor.app.data.model.ResolvePermitResponse
import com.drametor.app.data.model.SearchResponse
import com.drametor.app.data.model.SearchSuggestResponse
import com.drametor.app.data.model.ShortsResponse
import com.drametor.app.data.model.VerifyPaymentRequest
import com.drametor.app.data.model.VerifyPaymentResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

// Default "key" query parameter sent with every request
private const val API_KEY = "YOUR_API_KEY"

/**
 * Retrofit builds the implementation at runtime, so changing a query name here changes the request
 * sent. Kotlin fills in omitted default arguments before the call reaches that implementation.
 */
interface ApiService {

    /**
     * Unlike the other paged endpoints, page defaults to 0 here, so a caller counting from 1 would
     * skip the first page.
     */
    @GET("discover")
    suspend fun getDiscover(
        @Query("key") key: String = API_KEY,
        @Query("page") page: Int = 0,
        @Query("perPage") perPage: Int = 24
    ): DiscoverResponse

    /**
     * Only query has no default, so a minimal call such as search(query = "x") sends key, q=x,
     * page=1 and perPage=20.
     */
    @GET("mbsearch")
    suspend fun search(
        @Query("key") key: String = API_KEY,
        @Query("q") query: String,
        @Query("page") page: Int = 1,
        @Query("perPage") perPage: Int = 20
    ): SearchResponse

    /**
     * limit caps how many suggestions are requested, 8 unless the caller overrides it.
     */
    @GET("mbsearch/suggest")
    suspend fun getSearchSuggestions(
        @Query("key") key: String = API_KEY,
        @Query("q") query: String,
        @Query("limit") limit: Int = 8
    ): SearchSuggestResponse

    /**
     * kind is sent as given and is required; page starts at 1 with 24 items requested per page.
     */
    @GET("mbcategory")
    suspend fun getCategory(
        @Query("key") key: String = API_KEY,
        @Query("kind") kind: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 24
    ): CategoryResponse

    /**
     * Retrofit leaves out null query values, so getDetail(dp = "a") requests mbdetail?key=…&dp=a
     * with no sid parameter at all.
     */
    @GET("mbdetail")
    suspend fun getDetail(
        @Query("key") key: String = API_KEY,
        @Query("dp") dp: String,
        @Query("sid") sid: String? = null
    ): MovieDetailResponse

    /**
     * Every nullable parameter is dropped from the URL when null, so only sid, dp and key are
     * always present. The tg_ values are passed through exactly as the caller supplies them.
     */
    @GET("play")
    suspend fun getPlay(
        @Query("key") key: String = API_KEY,
        @Query("sid") sid: String,
        @Query("dp") dp: String,
        @Query("se") se: String? = null,
        @Query("ep") ep: String? = null,
        @Query("total") total: Int? = null,
        @Query("tg_id") tgId: String? = null,
        @Query("tg_exp") tgExp: String? = null,
        @Query("tg_sig") tgSig: String? = null,
    ): PlayResponse

    /**
     * ep and total are Ints here with defaults 1 and 70, whereas getPlay takes ep as a nullable
     * String. A call without them therefore still sends ep=1&total=70.
     */
    @GET("pd/resolve")
    suspend fun resolvePd(
        @Query("key") key: String = API_KEY,
        @Query("platform") platform: String,
        @Query("url") url: String,
        @Query("ep") ep: Int = 1,
        @Query("total") total: Int = 70,
        @Query("tg_id") tgId: String? = null,
        @Query("tg_exp") tgExp: String? = null,
        @Query("tg_sig") tgSig: String? = null,
        @Query("device_id") deviceId: String? = null,
    ): PdResolveResponse

    /**
     * Takes the same platform and url pair as resolvePd but adds no paging or episode parameters.
     */
    @GET("pd/episodes")
    suspend fun getPdEpisodes(
        @Query("key") key: String = API_KEY,
        @Query("platform") platform: String,
        @Query("url") url: String
    ): PdEpisodesResponse

    // ── Premium (payment system) ──

    @GET("premium/status")
    suspend fun getPremiumStatus(
        @Query("key") key: String = API_KEY,
        @Query("user_id") userId: Long = 0,
        @Query("device_id") deviceId: String? = null
    ): PremiumStatusResponse

    /**
     * With country null the parameter is omitted rather than sent empty.
     */
    @GET("premium/plans")
    suspend fun getPremiumPlans(
        @Query("key") key: String = API_KEY,
        @Query("country") country: String? = null
    ): PremiumPlansResponse

    /**
     * Takes no parameter except the key.
     */
    @GET("premium/countries")
    suspend fun getPremiumCountries(
        @Query("key") key: String = API_KEY
    ): PremiumCountriesResponse

    /**
     * The CheckoutRequest goes in the request body while key stays in the query string.
     */
    @POST("premium/checkout")
    suspend fun checkout(
        @Query("key") key: String = API_KEY,
        @Body request: CheckoutRequest
    ): CheckoutResponse

    /**
     * Posts the VerifyPaymentRequest to premium/verify in the same way as checkout.
     */
    @POST("premium/verify")
    suspend fun verifyPayment(
        @Query("key") key: String = API_KEY,
        @Body request: VerifyPaymentRequest
    ): VerifyPaymentResponse

    /**
     * genre is required, and platform is added only when non-null.
     */
    @GET("pdramas")
    suspend fun getPdramas(
        @Query("key") key: String = API_KEY,
        @Query("genre") genre: String,
        @Query("platform") platform: String? = null,
        @Query("limit") limit: Int = 12
    ): PdramasResponse

    /**
     * The trailing comma after the single parameter is allowed by Kotlin and has no effect.
     */
    @GET("resolve/config")
    suspend fun getResolveConfig(
        @Query("key") key: String = API_KEY,
    ): ResolveConfigResponse

    /**
     * Returns OkResponse, like the other fire-and-report POSTs.
     */
    @POST("resolve/log")
    suspend fun postResolveLog(
        @Query("key") key: String = API_KEY,
        @Body body: ResolveLogRequest,
    ): OkResponse

    /**
     * Sends a CrashReportRequest body. A failed request throws like any other call here.
     */
    @POST("app/crash")
    suspend fun postCrash(
        @Query("key") key: String = API_KEY,
        @Body body: CrashReportRequest,
    ): OkResponse

    /**
     * Sends a DeviceHeartbeatRequest body with the key in the query.
     */
    @POST("app/heartbeat")
    suspend fun postDeviceHeartbeat(
        @Query("key") key: String = API_KEY,
        @Body body: DeviceHeartbeatRequest,
    ): OkResponse

    /**
     * Takes the same sid, dp, se, ep and tg_ parameters as getPlay, plus device_id, but no total.
     */
    @GET("resolve/permit")
    suspend fun getResolvePermit(
        @Query("key") key: String = API_KEY,
        @Query("sid") sid: String,
        @Query("dp") dp: String,
        @Query("se") se: String? = null,
        @Query("ep") ep: String? = null,
        @Query("tg_id") tgId: String? = null,
        @Query("tg_exp") tgExp: String? = null,
        @Query("tg_sig") tgSig: String? = null,
        @Query("device_id") deviceId: String? = null,
    ): ResolvePermitResponse

    /**
     * Sends the MovieRequestPayload as the body of app/request.
     */
    @POST("app/request")
    suspend fun postMovieRequest(
        @Query("key") key: String = API_KEY,
        @Body request: MovieRequestPayload,
    ): OkResponse

    /**
     * Uses the query name per_page, unlike perPage in getDiscover and search, so the names are not
     * interchangeable.
     */
    @GET("shorts")
    suspend fun getShorts(
        @Query("key") key: String = API_KEY,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 12,
    ): ShortsResponse

    /**
     * Takes only the key.
     */
    @GET("app/version")
    suspend fun getAppVersion(
        @Query("key") key: String = API_KEY
    ): AppVersionResponse

    /**
     * Takes only the key.
     */
    @GET("app/notification")
    suspend fun getAppNotification(
        @Query("key") key: String = API_KEY
    ): AppNotificationResponse

    /**
     * page starts at 1 with 20 items requested per page.
     */
    @GET("novels/trending")
    suspend fun getNovelsTrending(
        @Query("key") key: String = API_KEY,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): NovelsTrendingResponse

    /**
     * Sends only q, with no paging parameters.
     */
    @GET("novels/search")
    suspend fun searchNovels(
        @Query("key") key: String = API_KEY,
        @Query("q") query: String
    ): NovelsSearchResponse

    /**
     * The detail endpoints for mangafire, royalroad and mangadex share the NovelDetailResponse
     * type and differ only in path.
     */
    @GET("novels/mangafire")
    suspend fun getMangaFireDetail(
        @Query("key") key: String = API_KEY,
        @Query("id") id: String
    ): NovelDetailResponse

    @GET("novels/royalroad")
    suspend fun getRoyalRoadDetail(
        @Query("key") key: String = API_KEY,
        @Query("id") id: String
    ): NovelDetailResponse

    @GET("novels/mangadex")
    suspend fun getMangaDexDetail(
        @Query("key") key: String = API_KEY,
        @Query("id") id: String
    ): NovelDetailResponse

    /**
     * Returns chapter pages for mangafire, while getChapterPages below serves the generic chapter
     * path.
     */
    @GET("novels/mangafire/chapter")
    suspend fun getMangaFireChapterPages(
        @Query("key") key: String = API_KEY,
        @Query("id") id: String
    ): ChapterPagesResponse

    /**
     * Sends only id and the key.
     */
    @GET("novels/chapter")
    suspend fun getChapterPages(
        @Query("key") key: String = API_KEY,
        @Query("id") id: String
    ): ChapterPagesResponse

    /**
     * The body parameter comes first here, so positional callers pass the request and key falls
     * back to its default.
     */
    @POST("ai")
    suspend fun askAi(
        @Body request: AiRequest,
        @Query("key") key: String = API_KEY
    ): AiResponse
}
