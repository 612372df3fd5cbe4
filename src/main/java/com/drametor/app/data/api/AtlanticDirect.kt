/*
 * Assembles a discover payload from nine list fetches started concurrently on the IO dispatcher.
 * Each fetch gets the shared config, the include-adult flag and a date-bounded path. Some rows retry a
 * second path when the first comes back empty. The three primary rows decide whether anything is
 * built, and the genre rows are awaited only while the response is filled in.
 */
/*
 * Turns a TMDB-style catalogue into app movie items and resolves titles into stream qualities and
 * captions. The public suspend functions move blocking work onto Dispatchers.IO and hand it to
 * internal functions. Every network read goes through getText, which sends a GET with fixed
 * headers and returns the body, or null on any failure. Stream lookup asks a resolve endpoint and
 * then a fallback endpoint for a master playlist URL; parseMasterPlaylist turns that playlist into
 * one Quality per resolution tier plus subtitle captions. A shared per-host cooldown map lets
 * getText skip hosts that failed recently, but only for calls that opt in.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.DiscoverResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.CategoryResponse
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.model.PlayResponse
import com.drametor.app.data.model.Quality
import com.drametor.app.data.model.SearchResponse
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import config.Endpoints
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

object AtlanticDirect {
    /**
     * A getter, so it is read from Endpoints on every access and follows any change to the
     * configured URL.
     */
    private val NATSUKI_SUBS_URL: String get() = Endpoints.natsukiSubsUrl

    /**
     * Built on the first request and then shared by every call in this object.
     */
    private val http by lazy { AtlanticDirectHttp }

    /**
     * Rebuilt on each read from the current base. Referer and Origin are added only when the base
     * is non-blank. Each parsed Quality carries this map, so the player sends the same headers
     * that getText sends.
     */
    val ATLANTIC_HEADERS: Map<String, String>
        get() {
            val base = Endpoints.atlanticBase
            return buildMap {
                put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                if (base.isNotBlank()) {
                    put("Referer", "$base/")
                    put("Origin", base)
                }
            }
        }

    /**
     * Two minutes: 2 × 60 × 1000 = 120000 ms.
     */
    private const val HOST_COOLDOWN_FAILURE_MS: Long = 2L * 60L * 1000L

    // Host -> time (ms) until which requests to that host are skipped.
    private val cooldowns = ConcurrentHashMap<String, Long>()

    /**
     * Result of parseMasterPlaylist: qualities sorted from the highest tier down, captions in
     * playlist order.
     */
    data class ParsedPlaylist(
        val qualities: List<Quality>,
        val captions: List<Caption>
    )

    /**
     * When built by parseTarget, tmdbId is positive and mediaType is exactly "movie" or "tv".
     */
    data class Target(
        val tmdbId: Int,
        val mediaType: String
    )

    /**
     * Turns TMDB genre ids into the names joined by mapTmdbResultList. Ids not listed here are
     * dropped without error, and some names already contain a comma.
     */
    private val genreNamesById = mapOf(
        28 to "Action",
        12 to "Adventure",
        16 to "Animation",
        35 to "Comedy",
        80 to "Crime",
        99 to "Documentary",
        18 to "Drama",
        10751 to "Family",
        14 to "Fantasy",
        36 to "History",
        27 to "Horror",
        10402 to "Music",
        9648 to "Mystery",
        10749 to "Romance",
        878 to "Sci-Fi",
        53 to "Thriller",
        10752 to "War",
        37 to "Western",
        10759 to "Action, Adventure",
        10765 to "Sci-Fi, Fantasy",
        10768 to "War, Politics"
    )

    /**
     * Maps lowercase keywords to genre ids. "anime" shares the animation id, and both spellings of
     * sci-fi map to one id.
     */
    internal val genreIdsByKeyword = mapOf(
        "action" to 28,
        "adventure" to 12,
        "animation" to 16,
        "anime" to 16,
        "comedy" to 35,
        "crime" to 80,
        "documentary" to 99,
        "drama" to 18,
        "family" to 10751,
        "fantasy" to 14,
        "history" to 36,
        "horror" to 27,
        "music" to 10402,
        "mystery" to 9648,
        "romance" to 10749,
        "scifi" to 878,
        "sci-fi" to 878,
        "thriller" to 53,
        "war" to 10752,
        "western" to 37
    )

    /**
     * Tries the id form first, e.g. "at:movie:603" gives Target(603, "movie"). It tries the slug
     * form only if that fails, e.g. "atlantic/tv/1399/extra" gives Target(1399, "tv") because text
     * after the next slash is cut off. Non-numeric or non-positive ids fall through and give null.
     */
    fun parseTarget(sid: String, dp: String): Target? {
        val id = sid.trim()
        val mediaLabel = dp.trim()

        if (id.startsWith("at:movie:", ignoreCase = true)) {
            id.substringAfter("at:movie:").toIntOrNull()?.takeIf { it > 0 }?.let {
                return Target(it, "movie")
            }
        } else if (id.startsWith("at:tv:", ignoreCase = true)) {
            id.substringAfter("at:tv:").toIntOrNull()?.takeIf { it > 0 }?.let {
                return Target(it, "tv")
            }
        }

        if (mediaLabel.startsWith("atlantic/movie/", ignoreCase = true)) {
            mediaLabel.substringAfter("atlantic/movie/").substringBefore('/').toIntOrNull()?.takeIf { it > 0 }?.let {
                return Target(it, "movie")
            }
        } else if (mediaLabel.startsWith("atlantic/tv/", ignoreCase = true)) {
            mediaLabel.substringAfter("atlantic/tv/").substringBefore('/').toIntOrNull()?.takeIf { it > 0 }?.let {
                return Target(it, "tv")
            }
        }

        return null
    }

    /**
     * Like the other suspend wrappers below, this runs the blocking network work on
     * Dispatchers.IO, so callers may invoke it from the main thread.
     */
    suspend fun getDetail(config: MbDirect.Config, id: Int, type: String, prefix: String): MovieDetailResponse? = withContext(Dispatchers.IO) {
        fetchDetail(config, type, id, prefix)
    }

    suspend fun getCategory(
        config: MbDirect.Config,
        category: String,
        page: Int = 1,
        showAllProviders: Boolean = false,
        includeAdult: Boolean = false
    ): CategoryResponse = withContext(Dispatchers.IO) {
        fetchCategory(category, page, showAllProviders, config, includeAdult)
    }

    suspend fun search(config: MbDirect.Config, query: String, page: Int = 1, includeAdult: Boolean = false): SearchResponse? = withContext(Dispatchers.IO) {
        searchInternal(config, query, includeAdult, page)
    }

    suspend fun resolve(
        config: MbDirect.Config,
        id: Int,
        type: String,
        season: Int = 0,
        episode: Int = 0
    ): PlayResponse? = withContext(Dispatchers.IO) {
        resolveInternal(config, id, type, season, episode)
    }

    /**
     * Blocking, so callers must run it off the main thread. It first looks up the IMDb id so the
     * subtitle response can be checked: tv titles use the external_ids path and movies use the
     * detail path. Any failure in that lookup leaves the id empty, which turns the check off
     * instead of aborting.
     */
    fun fetchNatsukiCaptions(
        cfg: MbDirect.Config,
        tmdbId: Int,
        mediaType: String,
        season: Int = 1,
        episode: Int = 1
    ): List<Caption> {
        if (tmdbId <= 0) return emptyList()
        // Any type other than "tv", in any case, is treated as a movie.
        val mediaType = if (mediaType.equals("tv", ignoreCase = true)) "tv" else "movie"
        val tmdbBase = cfg.atlanticTmdbBase.trimEnd('/')
        val imdbId = runCatching {
            val detailUrl = if (mediaType == "tv") "$tmdbBase/tv/$tmdbId/external_ids" else "$tmdbBase/movie/$tmdbId"
            getText(detailUrl)?.let { JSONObject(it).optCleanString("imdb_id") }
        }.getOrNull().orEmpty()

        // An unparsable subtitle URL gives an empty list. Season and episode are sent only for tv
        // when both are positive, so a tv call with season 0 asks about the show as a whole.
        val endpoint = NATSUKI_SUBS_URL.toHttpUrlOrNull()?.newBuilder()?.apply {
            addQueryParameter("tmdbId", tmdbId.toString())
            if (mediaType == "tv" && season > 0 && episode > 0) {
                addQueryParameter("season", season.toString())
                addQueryParameter("episode", episode.toString())
            }
        }?.build()?.toString() ?: return emptyList()

        val json = getText(endpoint) ?: return emptyList()
        return parseNatsukiCaptionsJson(json, imdbId)
    }

    suspend fun getRecommendations(config: MbDirect.Config, id: Int, type: String, includeAdult: Boolean = false): List<MovieItem> = withContext(Dispatchers.IO) {
        fetchRecommendations(config, id, type, includeAdult)
    }

    suspend fun resolveRecommendationsForTitle(
        config: MbDirect.Config,
        title: String,
        isSeries: Boolean,
        movieYear: String = "",
        includeAdult: Boolean = false
    ): List<MovieItem> = withContext(Dispatchers.IO) {
        resolveRecommendationsInternal(config, title, isSeries, movieYear, includeAdult)
    }

    suspend fun findTargetForTitle(
        config: MbDirect.Config,
        title: String,
        isSeries: Boolean,
        movieYear: String = "",
        includeAdult: Boolean = false
    ): Target? = withContext(Dispatchers.IO) {
        findTargetForTitleInternal(config, title, isSeries, includeAdult, movieYear)
    }

    /**
     * Returns empty for malformed JSON, a non-object root or a missing subtitles array. It also
     * returns empty when the IMDb ids differ, but only when both ids are non-blank. Output keeps
     * source order. Entries whose URL is not http(s), or repeats an earlier URL exactly, are
     * skipped.
     */
    internal fun parseNatsukiCaptionsJson(rawJson: String, expectedImdbId: String = ""): List<Caption> {
        val root = try {
            JsonParser.parseString(rawJson).asJsonObject
        } catch (e: Exception) {
            return emptyList()
        }
        val responseImdbId = root.jsonString("imdbId").orEmpty()
        if (expectedImdbId.isNotBlank() && responseImdbId.isNotBlank() && !responseImdbId.equals(expectedImdbId, ignoreCase = true)) {
            return emptyList()
        }
        val arr = root.getAsJsonArray("subtitles") ?: return emptyList()
        val out = ArrayList<Caption>(arr.size())
        val seen = HashSet<String>()
        for (item in arr) {
            if (!item.isJsonObject) continue
            val obj = item.asJsonObject
            val file = obj.jsonString("url").orEmpty()
            // seen.add runs only once the scheme test passes, so one step both records a new URL
            // and rejects a repeat.
            if (!((file.startsWith("http://") || file.startsWith("https://")) && seen.add(file))) {
                continue
            }
            // The language code defaults to "en" and is cut to two lowercase letters, e.g. "EN-us"
            // gives "en". The display name falls back to that code in upper case.
            val languageCode = obj.jsonString("langCode").orEmpty().ifBlank { "en" }.lowercase().take(2)
            val language = obj.jsonString("language").orEmpty().ifBlank { languageCode.uppercase() }
            out.add(Caption(
                lan = language,
                lang = languageCode,
                url = file
            ))
        }
        return out
    }

    /**
     * Null when the key is missing or holds an object, an array or a JSON null; otherwise the
     * trimmed text, so numbers come back as their digits.
     */
    private fun JsonObject.jsonString(key: String): String? {
        return get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
    }

    /**
     * Tries the resolve endpoint and then the fallback endpoint, each inside runCatching, so an
     * error in the first just moves on to the second. Both calls opt into cooldown, so a host that
     * failed recently is skipped for two minutes. Season and episode below 1 are sent as 1, movies
     * included.
     */
    internal fun resolveMasterPlaylistUrl(
        config: MbDirect.Config,
        tmdbId: Int,
        type: String,
        season: Int,
        episode: Int
    ): String? {
        val normalizedSeason = season.takeIf { it > 0 } ?: 1
        val normalizedEpisode = episode.takeIf { it > 0 } ?: 1

        runCatching {
            val resolveUrl = config.atlanticResolveUrl.toHttpUrlOrNull()?.newBuilder()?.apply {
                addQueryParameter("tmdbId", tmdbId.toString())
                addQueryParameter("type", type)
                addQueryParameter("seasonId", normalizedSeason.toString())
                addQueryParameter("episodeId", normalizedEpisode.toString())
            }?.build()?.toString()?.takeIf { it.isNotBlank() } ?: return@runCatching

            val body = getText(resolveUrl, cooldownFallback = true) ?: return@runCatching
            val root = JSONObject(body)
            val sources = root.optJSONObject("sources")
            val found = root.optBoolean("found", false)
            // Priority: the "Vixsrc" source, then the first source with a non-blank url in key
            // order, then the top-level "url". When found is false the sources are ignored, but
            // the top-level url is still used.
            if (found && sources != null) {
                val vixUrl = sources.optJSONObject("Vixsrc")?.optString("url")?.trim()
                if (!vixUrl.isNullOrBlank()) {
                    return vixUrl
                }
                for (key in sources.keys()) {
                    val source = sources.optJSONObject(key)
                    val sourceUrl = source?.optString("url")?.trim()
                    if (!sourceUrl.isNullOrBlank()) {
                        return sourceUrl
                    }
                }
            }
            val fallbackUrl = root.optString("url", "").trim()
            if (fallbackUrl.isNotBlank()) {
                return fallbackUrl
            }
        }

        // The fallback endpoint uses different parameter names and only its top-level "url" is
        // read.
        runCatching {
            val fallbackUrl = config.atlanticFallbackUrl.toHttpUrlOrNull()?.newBuilder()?.apply {
                addQueryParameter("tmdb", tmdbId.toString())
                addQueryParameter("type", type)
                addQueryParameter("season", normalizedSeason.toString())
                addQueryParameter("episode", normalizedEpisode.toString())
            }?.build()?.toString()?.takeIf { it.isNotBlank() } ?: return@runCatching

            val body = getText(fallbackUrl, cooldownFallback = true) ?: return@runCatching
            val root = JSONObject(body)
            val url = root.optString("url", "").trim()
            if (url.isNotBlank()) {
                return url
            }
        }

        return null
    }

    /**
     * Returns the body text or null. Failures come back as null instead of being thrown. The host
     * is lowercased from the URI; an unparsable URL gives an empty host, which never enters
     * cooldown. With cooldownFallback, a 401, a 403, a 5xx or an exception puts the host in
     * cooldown, while other errors such as 404 do not. Without it, cooldowns are neither checked
     * nor set.
     */
    internal fun getText(url: String, cooldownFallback: Boolean = false): String? {
        val host = runCatching { URI(url).host }.getOrNull()?.lowercase().orEmpty()
        if (cooldownFallback && isHostInCooldown(host)) {
            return null
        }
        val base = Endpoints.atlanticBase
        val request = Request.Builder()
            .url(url)
            .header("Accept", "*/*")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
            .apply {
                if (base.isNotBlank()) {
                    header("Referer", "$base/")
                    header("Origin", base)
                }
            }
            .get()
            .build()

        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    if (cooldownFallback && (response.code == 401 || response.code == 403 || response.code >= 500)) {
                        markHostCooldown(host)
                    }
                    return null
                }
                return response.body?.string()
            }
        } catch (e: Exception) {
            if (cooldownFallback) {
                markHostCooldown(host)
            }
            return null
        }
    }

    /**
     * Walks the playlist once. Subtitle media lines become captions. Each variant line is paired
     * with the next line that is not a tag, and is bucketed into a quality tier; within a tier the
     * highest bandwidth wins and ties keep the first. With no variants but segment lines present,
     * the URL itself is treated as one 720 media playlist.
     */
    internal fun parseMasterPlaylist(masterUrl: String, manifestBody: String, isSeries: Boolean): ParsedPlaylist {
        val lines = manifestBody.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Assumed runtime used for size estimates: 45 minutes for a series episode, 105 for a
        // film.
        val estimatedSeconds = if (isSeries) 45L * 60L else 105L * 60L
        val resolutionRegex = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)")
        val bandwidthRegex = Pattern.compile("BANDWIDTH=(\\d+)")
        // Keyed by tier. The value pairs the bandwidth with its Quality so later variants can be
        // compared, and insertion order keeps the sort stable.
        val best = linkedMapOf<Int, Pair<Int, Quality>>()
        val captions = mutableListOf<Caption>()

        for (index in lines.indices) {
            val line = lines[index]
            if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=SUBTITLES", ignoreCase = true)) {
                val uri = parseAttrValue(line, "URI")
                if (uri.isBlank()) continue
                val fileUrl = resolveRelativeUrl(masterUrl, uri)
                val language = parseAttrValue(line, "LANGUAGE").ifBlank { "en" }.lowercase().take(2)
                val name = parseAttrValue(line, "NAME").ifBlank { language.uppercase() }
                captions += Caption(lan = name, lang = language, url = fileUrl)
                continue
            }

            if (!line.startsWith("#EXT-X-STREAM-INF:")) continue
            // Skips tag lines between the variant and its URI. If only tags remain, the variant is
            // dropped.
            var mediaIndex = index + 1
            while (mediaIndex < lines.size && lines[mediaIndex].startsWith("#")) {
                mediaIndex++
            }
            if (mediaIndex >= lines.size) continue

            val mediaUrl = resolveRelativeUrl(masterUrl, lines[mediaIndex])
            val bandwidth = bandwidthRegex.matcher(line).let { if (it.find()) it.group(1).toIntOrNull() ?: 0 else 0 }
            var width = 0
            var height = 0
            resolutionRegex.matcher(line).let {
                if (it.find()) {
                    width = it.group(1).toIntOrNull() ?: 0
                    height = it.group(2).toIntOrNull() ?: 0
                }
            }

            // Width or height picks the tier. For example, 1280x720 gives 720 through width ≥
            // 1200, while 426x240 misses every threshold and keeps its own height, 240. With no
            // resolution, bandwidth decides, e.g. 2_000_000 gives 720. With neither, the tier is
            // 720.
            val quality = when {
                width >= 1900 || height >= 1000 -> 1080
                width >= 1200 || height >= 700 -> 720
                width >= 800 || height >= 450 -> 480
                width >= 600 || height >= 320 -> 360
                height > 0 -> height
                else -> when {
                    bandwidth >= 3_500_000 -> 1080
                    bandwidth >= 1_800_000 -> 720
                    bandwidth >= 900_000 -> 480
                    bandwidth > 0 -> 360
                    else -> 720
                }
            }

            // Bytes = bandwidth × seconds / 8. A 5_000_000 bps film gives 5e6 × 6300 / 8 =
            // 3,937,500,000, computed in Long to avoid Int overflow. Without bandwidth, fixed MiB
            // figures per tier are used, divided by three for series. The size is stored as a
            // decimal string.
            val estimatedSize = if (bandwidth > 0) {
                (bandwidth.toLong() * estimatedSeconds) / 8L
            } else {
                when (quality) {
                    1080 -> 2100L * 1024L * 1024L
                    720 -> 1100L * 1024L * 1024L
                    480 -> 550L * 1024L * 1024L
                    else -> 320L * 1024L * 1024L
                }.let { if (isSeries) it / 3L else it }
            }

            val existing = best[quality]
            // Strict greater-than, so a later variant with equal bandwidth does not replace the
            // first.
            if (existing == null || bandwidth > existing.first) {
                best[quality] = bandwidth to Quality(
                    quality,
                    mediaUrl,
                    null,
                    estimatedSize.toString(),
                    ATLANTIC_HEADERS,
                    true
                )
            }
        }

        if (best.isEmpty() && manifestBody.contains("#EXTINF:")) {
            val estimatedSize = (if (isSeries) 350L else 950L) * 1024L * 1024L
            best[720] = 0 to Quality(720, masterUrl, null, estimatedSize.toString(), ATLANTIC_HEADERS, true)
        }

        val qualities = best.values
            .map { it.second }
            .sortedByDescending { it.res }

        return ParsedPlaylist(qualities, captions)
    }

    /**
     * Matches KEY= only at a word boundary, either quoted or unquoted up to a comma or whitespace.
     * For example, LANGUAGE="en",NAME="English" gives "en" for LANGUAGE. Returns empty when the
     * key is absent.
     */
    internal fun parseAttrValue(line: String, key: String): String {
        val pattern = Pattern.compile("\\b" + Pattern.quote(key) + "=(?:\"([^\"]+)\"|([^,\\s]+))")
        val matcher = pattern.matcher(line)
        if (!matcher.find()) return ""
        return (matcher.group(1).takeIf { !it.isNullOrBlank() } ?: matcher.group(2) ?: "").trim()
    }

    internal fun resolveRelativeUrl(baseUrl: String, ref: String): String {
        val cleanRef = ref.trim()
        if (cleanRef.startsWith("http://", ignoreCase = true) || cleanRef.startsWith("https://", ignoreCase = true)) {
            return cleanRef
        }
        return runCatching {
            URI(baseUrl).resolve(cleanRef).toString()
        }.getOrDefault(cleanRef)
    }

    /**
     * Expired entries are removed lazily here. The two-argument remove deletes only if the
     * deadline is unchanged, so a concurrent markHostCooldown that set a new one is kept. A blank
     * host is never in cooldown.
     */
    internal fun isHostInCooldown(host: String, now: Long = System.currentTimeMillis()): Boolean {
        val key = host.trim().lowercase()
        if (key.isBlank()) return false
        val until = cooldowns[key] ?: return false
        if (now < until) return true
        cooldowns.remove(key, until)
        return false
    }

    /**
     * Sets the deadline to now + durationMs, replacing any earlier one even if it ran later.
     */
    internal fun markHostCooldown(host: String, durationMs: Long = HOST_COOLDOWN_FAILURE_MS, now: Long = System.currentTimeMillis()) {
        val key = host.trim().lowercase()
        if (key.isBlank()) return
        cooldowns[key] = now + durationMs
    }

    /**
     * Joins the base and path with one slash after trimming trailing slashes from the base. Any
     * failure gives an empty list. These reads do not use cooldowns.
     */
    internal fun fetchTmdbList(
        config: MbDirect.Config,
        path: String,
        forcedType: String? = null,
        includeAdultContent: Boolean = false
    ): List<MovieItem> {
        return try {
            val body = getText(config.atlanticTmdbBase.trimEnd('/') + "/" + path) ?: return emptyList()
            mapTmdbResultList(JSONObject(body).optJSONArray("results"), forcedType, includeAdultContent)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Skips rows with a non-positive id, a type other than movie or tv, no title, no poster, or
     * adult content unless it is included. Type comes from forcedType, then media_type, then
     * inference: a first_air_date or name field means tv.
     */
    internal fun mapTmdbResultList(results: JSONArray?, forcedType: String? = null, includeAdultContent: Boolean = false): List<MovieItem> {
        if (results == null) return emptyList()

        val out = ArrayList<MovieItem>(results.length())
        for (index in 0 until results.length()) {
            val row = results.optJSONObject(index) ?: continue
            val tmdbId = row.optInt("id", 0).takeIf { it > 0 } ?: continue
            val mediaType = (forcedType ?: row.optCleanString("media_type")).ifBlank {
                if (row.has("first_air_date") || row.has("name")) "tv" else "movie"
            }.lowercase()
            if (mediaType != "movie" && mediaType != "tv") continue

            val title = row.optCleanString("title").ifBlank { row.optCleanString("name") }
            if (title.isBlank()) continue

            val genreIds = row.optJSONArray("genre_ids")
            // For example, genre_ids [28, 12, 99999] gives "Action, Adventure"; the unknown id is
            // dropped.
            val categories = if (genreIds == null || genreIds.length() == 0) {
                ""
            } else {
                buildList {
                    for (i in 0 until genreIds.length()) {
                        genreNamesById[genreIds.optInt(i, -1)]?.let { add(it) }
                    }
                }.distinct().joinToString(", ")
            }
            if (!includeAdultContent && ResolveUtil.isAdultContent(title, categories, null, row.optBoolean("adult", false))) {
                continue
            }

            val poster = row.optCleanString("poster_path")
            if (poster.isBlank()) continue

            val imageBase = Endpoints.TMDB_IMAGE_BASE
            val releaseDate = row.optCleanString("release_date").ifBlank { row.optCleanString("first_air_date") }
            // The year is the first four characters of the date, e.g. "2010-07-16" gives "2010".
            // Shorter strings give empty.
            val year = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else ""
            // Uses Locale.US so the decimal mark is always '.', e.g. 7.456 gives "7.5". A zero or
            // missing vote gives empty.
            val imdbRating = row.optDouble("vote_average", 0.0).takeIf { it > 0.0 }?.let { String.format(Locale.US, "%.1f", it) }.orEmpty()
            // Relative paths get the image base prefix. If the base is blank, the poster becomes
            // empty but the row is kept.
            val normalizedPoster = if (poster.startsWith("http")) poster else if (imageBase.isNotBlank()) "$imageBase$poster" else ""

            // The id and slug use the same formats parseTarget reads, so items built here parse
            // back into a Target. The genre string goes into the genre field, and type is 2 for
            // tv and 1 for movie.
            out += MovieItem(
                sid = "at:$mediaType:$tmdbId",
                dp = "atlantic/$mediaType/$tmdbId",
                title = title,
                year = year,
                rating = imdbRating,
                poster = normalizedPoster,
                type = if (mediaType == "tv") 2 else 1,
                genre = categories,
                desc = row.optCleanString("overview"),
                provider = "atlantic",
                providerLabel = "Atlantic"
            )
        }
        return out
    }

    /**
     * A missing key, JSON null or the literal text "null" all give an empty string; other values
     * are trimmed.
     */
    internal fun optCleanString(json: JSONObject, key: String): String = json.optCleanString(key)

    private fun JSONObject.optCleanString(key: String): String {
        if (!has(key) || isNull(key)) return ""
        val value = optString(key, "").trim()
        return if (value.equals("null", ignoreCase = true)) "" else value
    }

    /**
     * Builds the discover screen directly from TMDB list endpoints, fetching all
     * rows in parallel. Returns null when every primary row is empty or on error.
     */
    suspend fun getDiscover(config: MbDirect.Config, includeAdult: Boolean): DiscoverResponse? = withContext(Dispatchers.IO) {
        try {
            // Locale.US keeps the digits ASCII in the query. The date caps release and air dates
            // so titles not yet out are excluded.
            val todayIso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // A structured scope means one failing fetch cancels its siblings and rethrows, so the
            // outer catch sees it.
            coroutineScope {
                // The fallback path runs only when the first list is empty, and it runs
                // sequentially inside the same async.
                val trendingDef = async { fetchTmdbList(config, "trending/movie/day?language=en-US", "movie", includeAdult).ifEmpty { fetchTmdbList(config, "movie/now_playing?language=en-US&page=1", "movie", includeAdult) } }
                val moviesDef = async {
                    fetchTmdbList(config, "discover/movie?sort_by=popularity.desc&primary_release_date.lte=$todayIso&language=en-US&page=1", "movie", includeAdult).ifEmpty { fetchTmdbList(config, "trending/movie/day?language=en-US", "movie", includeAdult) }
                }
                val seriesDef = async {
                    fetchTmdbList(config, "discover/tv?sort_by=popularity.desc&first_air_date.lte=$todayIso&language=en-US&page=1", "tv", includeAdult).ifEmpty { fetchTmdbList(config, "trending/tv/day?language=en-US", "tv", includeAdult) }
                }
                val actionDef = async { fetchActionList(config, todayIso, includeAdult) }
                val comedyDef = async { fetchComedyList(config, todayIso, includeAdult) }
                val horrorDef = async { fetchTmdbList(config, "discover/movie?with_genres=27&primary_release_date.lte=$todayIso&sort_by=popularity.desc&language=en-US&page=1", "movie", includeAdult) }
                val scifiDef = async { fetchTmdbList(config, "discover/movie?with_genres=878&primary_release_date.lte=$todayIso&sort_by=popularity.desc&language=en-US&page=1", "movie", includeAdult) }
                val animeDef = async { fetchAnimeList(config, todayIso, includeAdult) }

                // Only these three rows are awaited before the emptiness check below.
                val trend = trendingDef.await()
                val moviesList = moviesDef.await()
                val seriesList = seriesDef.await()

                // Returning null here still lets coroutineScope wait for the unawaited genre
                // fetches to complete first.
                if (trend.isEmpty() && moviesList.isEmpty() && seriesList.isEmpty()) return@coroutineScope null

                // take(5) or take(15) on a shorter list returns the whole list, so 3 trending
                // items give a 3-item hero.
                DiscoverResponse(
                    featured = trend.take(5),
                    trending = trend,
                    hot = moviesList.take(15),
                    series = seriesList.take(15),
                    movies = moviesList,
                    action = actionDef.await(),
                    comedy = comedyDef.await(),
                    horror = horrorDef.await(),
                    scifi = scifiDef.await(),
                    anime = animeDef.await(),
                    recommended = moviesList
                )
            }
        } catch (e: Exception) {
            // Any fetch or formatting exception ends up here, so callers see the same null as the
            // all-empty case.
            null
        }
    }
}
