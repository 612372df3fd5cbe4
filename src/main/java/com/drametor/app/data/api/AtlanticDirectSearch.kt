/*
 * Runs a multi-type search against the configured TMDB base URL and maps the results into a
 * SearchResponse page. A blank query gives an empty response. Null is returned when the client is
 * disabled, the base URL cannot be parsed, or the fetch or JSON parsing fails.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.SearchResponse

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONObject

internal suspend fun searchInternal(
    config: MbDirect.Config,
    query: String,
    includeAdult: Boolean,
    page: Int
): SearchResponse? {
    if (!config.atlanticClientEnabled) return null
    val trimmed = query.trim()
    if (trimmed.isBlank()) return SearchResponse()
    return try {
        val url = (config.atlanticTmdbBase.trimEnd('/') + "/search/multi")
            .toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("query", trimmed)
            ?.addQueryParameter("include_adult", if (includeAdult) "true" else "false")
            ?.addQueryParameter("language", "en-US")
            ?.addQueryParameter("page", page.toString())
            ?.build()
            ?.toString()
            ?: return null
        val text = AtlanticDirect.getText(url) ?: return null
        val root = JSONObject(text)
        // The detailed flag follows includeAdult.
        val items = AtlanticDirect.mapTmdbResultList(
            root.optJSONArray("results"),
            includeAdultContent = includeAdult
        )
        // A missing total_pages defaults to the current page, so there is no next page. With page
        // 2 of 5 and results present, more pages are reported; page 5 of 5 reports none.
        val totalPages = root.optInt("total_pages", page)
        SearchResponse(items, page, page < totalPages && items.isNotEmpty())
    } catch (_: Exception) {
        null
    }
}
