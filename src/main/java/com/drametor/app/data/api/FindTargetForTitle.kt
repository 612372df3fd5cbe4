/*
 * Searches the TMDB search endpoint under config.atlanticTmdbBase for a cleaned title and turns
 * the best result into an AtlanticDirect target. The config toggle and a cleaned title of at least
 * two characters must pass before any request is made. The query URL is built with OkHttp's
 * HttpUrl builder, the response is mapped by mapTmdbResultList, and the chosen item's sid and dp
 * go to parseTarget. A network or JSON failure becomes an empty list, which returns null.
 */
package com.drametor.app.data.api

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

suspend fun AtlanticDirect.findTargetForTitleInternal(
    config: MbDirect.Config,
    title: String,
    isTv: Boolean,
    includeAdult: Boolean,
    year: String = ""
): AtlanticDirect.Target? {
    if (!config.atlanticClientEnabled) return null
    val cleaned = ResolveUtil.cleanTitleForLookup(title)
    // A title that cleans down to fewer than two characters returns null without a request.
    if (cleaned.length < 2) return null

    val type = if (isTv) "tv" else "movie"
    // trimEnd keeps the join to a single slash, so a base ending in "/3/" still gives
    // "/3/search/tv".
    val searchHttp = "${config.atlanticTmdbBase.trimEnd('/')}/search/$type"
    // A malformed base URL returns null instead of throwing.
    val urlObject = searchHttp.toHttpUrlOrNull() ?: return null

    val queryObject = urlObject.newBuilder()
        .addQueryParameter("query", cleaned)
        .addQueryParameter("include_adult", if (includeAdult) "true" else "false")
        .addQueryParameter("language", "en-US")
        .addQueryParameter("page", "1")
        .build()

    val items = try {
        val response = AtlanticDirect.getText(queryObject.toString()) ?: return null
        AtlanticDirect.mapTmdbResultList(JSONObject(response).optJSONArray("results"), type, includeAdult)
    } catch (_: Exception) { emptyList() }
    if (items.isEmpty()) return null

    // Prefer a title match with the same year, then any title match, then a year match, then the first result.
    val queryLower = cleaned.lowercase()
    // This is a substring test, so with year "2010" an "Inception" item from 2010 beats an earlier
    // "Inception" item from 2012.
    val match = items.firstOrNull {
        ResolveUtil.cleanTitleForLookup(it.title).contains(queryLower) &&
                (year.isBlank() || it.year == year)
    } ?: items.firstOrNull {
        ResolveUtil.cleanTitleForLookup(it.title).contains(queryLower)
    } ?: items.firstOrNull {
        year.isNotBlank() && it.year == year
    } ?: items.first()

    return AtlanticDirect.parseTarget(match.sid, match.dp)
}
