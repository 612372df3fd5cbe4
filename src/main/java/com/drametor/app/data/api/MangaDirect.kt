/*
 * Fetches manga listings, details, chapter lists and page image URLs from the MangaDex REST API
 * and maps the JSON into the app's shared novel models. Every public call goes through getJson
 * over one shared OkHttpClient, so a network error, non-2xx status, blank body or unparsable JSON
 * becomes null instead of an exception. parseMangaList, pickTitle and pickCover are shared by the
 * trending, search and detail paths, so an item gets the same title and cover wherever it appears.
 * All calls block on execute(), so callers must run them off the main thread.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.ChapterPage
import com.drametor.app.data.model.ChapterPagesResponse
import com.drametor.app.data.model.NovelChapter
import com.drametor.app.data.model.NovelDetailResponse
import com.drametor.app.data.model.NovelItem
import com.drametor.app.data.model.NovelsSearchResponse
import com.drametor.app.data.model.NovelsTrendingResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Direct MangaDex API client.
 *
 * All responses are mapped to the shared novel UI models
 * (NovelsTrendingResponse / NovelDetailResponse / NovelsSearchResponse).
 * The MangaDex manga id is the item id; chapter ids are the MangaDex
 * chapter ids.
 */
object MangaDirect {

    /**
     * Built on first use and then reused by every request; the 8 s connect and 15 s read timeouts
     * set how long one call can block.
     */
    private val http: OkHttpClient by lazy {
        // FallbackDns as a backstop when system DNS resolution fails.
        OkHttpClient.Builder()
            .dns(FallbackDns)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private fun api(): String = ApiConstants.MANGADEX_API
    // Host that serves cover images.
    private fun uploads(): String = ApiConstants.MANGADEX_UPLOADS

    private fun getJson(url: String): JSONObject? {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "DrameTor/1.0")
            .header("Accept", "application/json")
            .build()
        // use and runCatching are both inline, so the return null inside them exits getJson, and
        // use still closes the response first; a body that is a JSON array or malformed text
        // throws in JSONObject and is caught here as null.
        return runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string().orEmpty()
                if (body.isBlank()) null else JSONObject(body)
            }
        }.getOrNull()
    }

    /**
     * Resolve the page images for a MangaDex chapter id. Calls the at-home
     * server endpoint to obtain a baseUrl + hash, then builds absolute page
     * URLs from the "data" file list (falling back to "dataSaver"), pairing
     * each with its data-saver URL when one exists. Returns null on any failure.
     */
    fun getChapterPages(chapterId: String): ChapterPagesResponse? {
        val id = chapterId.trim()
        if (id.isBlank()) return null
        // A null here covers both a failed request and a non-object response, and the whole
        // chapter then resolves to null.
        val root = getJson("${api()}/at-home/server/$id") ?: return null
        val baseUrl = root.optString("baseUrl").trimEnd('/')
        val chapter = root.optJSONObject("chapter") ?: return null
        val hash = chapter.optString("hash").trim()
        val saver = chapter.optJSONArray("dataSaver")
        // The full-quality "data" list is used when present; only if it is missing does
        // "dataSaver" supply the file names.
        val files = chapter.optJSONArray("data") ?: saver ?: return null
        // Both parts are needed to build any page URL, so a chapter lacking either yields no
        // pages.
        if (baseUrl.isBlank() || hash.isBlank()) return null

        val pages = ArrayList<ChapterPage>(files.length())
        for (i in 0 until files.length()) {
            val name = files.optString(i)?.trim().orEmpty()
            if (name.isBlank()) continue
            val src = "$baseUrl/data/$hash/$name"
            // Saver names are matched to full names by index; with data ["1.png","2.png"] and
            // dataSaver ["1.jpg"], page 2 falls back to its full URL for both fields.
            val saverName = saver?.optString(i)?.trim().orEmpty()
            val dataSaverSrc = if (saverName.isNotBlank()) "$baseUrl/data-saver/$hash/$saverName" else src
            pages.add(ChapterPage(src, dataSaverSrc))
        }
        if (pages.isEmpty()) return null
        return ChapterPagesResponse(pages)
    }

    /** Latest-updated manga. */
    fun getTrending(page: Int = 1, pageSize: Int = 24): NovelsTrendingResponse? {
        val p = if (page < 1) 1 else page
        // Example: page 3 with pageSize 24 gives offset 48, while pageSize 100 is cut to 50 per
        // request.
        val limit = pageSize.coerceIn(1, 50)
        val offset = (p - 1) * limit
        val url = "${api()}/manga?limit=$limit&offset=$offset" +
            "&includes[]=cover_art" +
            "&order[latestUploadedChapter]=desc" +
            "&availableTranslatedLanguage[]=en" +
            "&contentRating[]=safe&contentRating[]=suggestive" +
            "&hasAvailableChapters=true"
        val root = getJson(url) ?: return null
        val items = parseMangaList(root)
        // An empty page is reported as null, the same as a failed request.
        if (items.isEmpty()) return null
        // The has-more flag is a guess from a full page; when the final page is exactly full it
        // reads true, and the next request then returns null.
        return NovelsTrendingResponse(items, items.size >= limit, p)
    }

    /**
     * Entries that are not objects or have a blank id are dropped, and missing attributes become
     * an empty object so every field falls back to its default.
     */
    private fun parseMangaList(root: JSONObject): List<NovelItem> {
        val data = root.optJSONArray("data") ?: return emptyList()
        val out = ArrayList<NovelItem>(data.length())
        for (i in 0 until data.length()) {
            val obj = data.optJSONObject(i) ?: continue
            val id = obj.optString("id").trim()
            if (id.isBlank()) continue
            val attrs = obj.optJSONObject("attributes") ?: JSONObject()
            val title = pickTitle(attrs)
            val cover = pickCover(id, obj.optJSONArray("relationships"))
            // A missing or zero year becomes an empty string.
            val year = attrs.optInt("year", 0).takeIf { it > 0 }?.toString().orEmpty()
            val status = attrs.optString("status").trim()
            val tags = ArrayList<String>()
            val tagsArr = attrs.optJSONArray("tags")
            if (tagsArr != null) {
                // Only the first four tag entries are read, and blank English names are skipped,
                // so an item can end up with fewer than four tags.
                for (j in 0 until minOf(tagsArr.length(), 4)) {
                    val tag = tagsArr.optJSONObject(j)?.optJSONObject("attributes")?.let {
                        it.optJSONObject("name")?.optString("en")
                    }.orEmpty().trim()
                    if (tag.isNotBlank()) tags.add(tag)
                }
            }
            out.add(NovelItem(id, "mangadex", title, cover, year, status, tags, ""))
        }
        return out
    }

    /** Only the cover_art relationship object carries a fileName. */
    private fun pickCover(mangaId: String, rels: JSONArray?): String {
        if (rels == null) return ""
        for (i in 0 until rels.length()) {
            val r = rels.optJSONObject(i) ?: continue
            if (r.optString("type") == "cover_art") {
                val file = r.optJSONObject("attributes")?.optString("fileName").orEmpty().trim()
                // The first cover_art entry with a non-blank fileName wins; for id "abc" and file
                // "x.jpg" the URL ends in /covers/abc/x.jpg.512.jpg.
                if (file.isNotBlank()) return "${uploads()}/covers/$mangaId/$file.512.jpg"
            }
        }
        return ""
    }

    /**
     * Tries English, then "ja-ro", then the first non-blank value in the order keys() yields, and
     * returns "Untitled" when the title object is missing or every value is blank.
     */
    private fun pickTitle(attrs: JSONObject): String {
        val t = attrs.optJSONObject("title") ?: return "Untitled"
        t.optString("en").trim().takeIf { it.isNotBlank() }?.let { return it }
        t.optString("ja-ro").trim().takeIf { it.isNotBlank() }?.let { return it }
        val keys = t.keys()
        while (keys.hasNext()) {
            val v = t.optString(keys.next()).trim()
            if (v.isNotBlank()) return v
        }
        return "Untitled"
    }

    /**
     * Detail: manga attrs (+cover/status) plus the first page of the English
     * chapter feed ordered ascending. Per-chapter page counts come from the
     * `pages` attribute; no per-chapter network calls at detail time.
     */
    fun getDetail(id: String): NovelDetailResponse? {
        val mangaId = id.trim()
        if (mangaId.isBlank()) return null

        val mRoot = getJson("${api()}/manga/$mangaId?includes[]=cover_art") ?: return null
        val data = mRoot.optJSONObject("data") ?: return null
        val attrs = data.optJSONObject("attributes") ?: JSONObject()
        val title = pickTitle(attrs)
        val cover = pickCover(mangaId, data.optJSONArray("relationships"))
        val description = attrs.optJSONObject("description")?.optString("en")?.trim().orEmpty()
        val status = attrs.optString("status").trim()
        val year = attrs.optInt("year", 0).takeIf { it > 0 }?.toString().orEmpty()

        // A failed feed request does not fail the detail call; it only leaves the chapter list
        // empty, and at most the first 100 feed entries are read.
        val cRoot = getJson(
            "${api()}/manga/$mangaId/feed?limit=100" +
                "&translatedLanguage[]=en" +
                "&order[chapter]=asc" +
                "&contentRating[]=safe&contentRating[]=suggestive" +
                "&includeExternalUrl=0"
        )
        val chapters = cRoot?.optJSONArray("data")
        val outChapters = ArrayList<NovelChapter>()
        if (chapters != null) {
            for (i in 0 until chapters.length()) {
                val c = chapters.optJSONObject(i) ?: continue
                val cAttrs = c.optJSONObject("attributes") ?: continue
                val pages = cAttrs.optInt("pages", 0)
                if (pages <= 0) continue  // chapters without pages are skipped
                // The id is not checked, so a chapter with a blank id is still added.
                val cid = c.optString("id").trim()
                // The fallback number is the entry's position in the feed, counting entries
                // skipped above; a third entry with a null chapter becomes "3".
                val chapterNo = if (!cAttrs.isNull("chapter")) {
                    cAttrs.optString("chapter", "").trim().ifBlank { (i + 1).toString() }
                } else (i + 1).toString()
                val cTitle = if (!cAttrs.isNull("title")) cAttrs.optString("title", "").trim() else ""
                outChapters.add(NovelChapter(cid, chapterNo, cTitle, pages))
            }
        }

        // Tags are always empty in the detail response even though list items carry up to four.
        return NovelDetailResponse(
            id = mangaId,
            title = title,
            cover = cover,
            description = description,
            status = status,
            year = year,
            tags = emptyList(),
            chapters = outChapters,
        )
    }

    /**
     * Unlike getTrending, limit is passed through without clamping, and an empty result list is
     * returned as a response rather than null; a blank query sends an empty title parameter.
     */
    fun search(query: String, limit: Int = 24): NovelsSearchResponse? {
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        val url = "${api()}/manga?title=$q&limit=$limit" +
            "&includes[]=cover_art" +
            "&order[relevance]=desc" +
            "&availableTranslatedLanguage[]=en&hasAvailableChapters=true" +
            "&contentRating[]=safe&contentRating[]=suggestive"
        val root = getJson(url) ?: return null
        return NovelsSearchResponse(parseMangaList(root))
    }
}
