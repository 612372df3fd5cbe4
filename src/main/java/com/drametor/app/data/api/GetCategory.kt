/*
 * Maps a category keyword to a TMDB discover or now_playing path and fetches one page of items
 * through fetchTmdbList. The keyword is lowercased and trimmed. It is matched first against fixed
 * names and then against genreIdsByKeyword, and isTv picks TV or movie discovery. Any other
 * keyword falls back to now-playing movies. Every discover query caps the release or first-air
 * date at today.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.CategoryResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun AtlanticDirect.fetchCategory(
    category: String,
    page: Int,
    isTv: Boolean,
    config: MbDirect.Config,
    includeAdult: Boolean
): CategoryResponse {
    val categoryLower = category.lowercase().trim()
    val discoverGenreId = AtlanticDirect.genreIdsByKeyword[categoryLower]
    // Today's date is formatted with Locale.US, so the digits and separators stay ASCII whatever
    // the device locale.
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    // The branches are checked in order, so the fixed names win even if genreIdsByKeyword also
    // holds that keyword.
    val (discoverQuery, discoverType) = when {
        categoryLower == "series" -> Pair("discover/tv?first_air_date.lte=$date&sort_by=popularity.desc&language=en-US&page=$page", "tv")
        categoryLower == "movies" -> Pair("discover/movie?primary_release_date.lte=$date&sort_by=popularity.desc&language=en-US&page=$page", "movie")
        categoryLower == "kdrama" -> Pair("discover/tv?with_original_language=ko&first_air_date.lte=$date&sort_by=popularity.desc&page=$page", "tv")
        categoryLower == "cdrama" -> Pair("discover/tv?with_original_language=zh&first_air_date.lte=$date&sort_by=popularity.desc&page=$page", "tv")
        categoryLower == "hollywood" -> Pair("discover/movie?with_origin_country=US&primary_release_date.lte=$date&sort_by=popularity.desc&page=$page", "movie")
        categoryLower == "anime" -> Pair("discover/tv?with_genres=16&with_original_language=ja&first_air_date.lte=$date&sort_by=popularity.desc&page=$page", "tv")
        discoverGenreId != null && isTv -> {
            // For TV, genre ids 28 and 878 become 10759 and 10765. Every other id passes through
            // unchanged.
            val tvGenreId = when (discoverGenreId) { 28 -> 10759; 878 -> 10765; else -> discoverGenreId }
            Pair("discover/tv?with_genres=$tvGenreId&first_air_date.lte=$date&sort_by=popularity.desc&language=en-US&page=$page", "tv")
        }
        discoverGenreId != null -> Pair("discover/movie?with_genres=$discoverGenreId&primary_release_date.lte=$date&sort_by=popularity.desc&language=en-US&page=$page", "movie")
        else -> Pair("movie/now_playing?language=en-US&page=$page", "movie")
    }

    val items = AtlanticDirect.fetchTmdbList(config, discoverQuery, discoverType, includeAdult)
    // The last argument is true when the page held at least 15 items. For example, 20 items gives
    // true and 12 gives false.
    return CategoryResponse(category, page, items, items.size >= 15)
}
