/*
 * Fetches one TMDB detail record for a movie or TV id and turns it into a MovieDetailResponse
 * keyed by the caller's sourceId. The title falls back from "title" to "name" and the date from
 * "release_date" to "first_air_date", which covers both record shapes. Missing fields get fixed
 * defaults. A missing response, a blank title or any thrown exception, including a JSON parse
 * error, returns null.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.SeasonItem
import org.json.JSONObject
import shared.ImageConfig
import java.util.Locale

suspend fun AtlanticDirect.fetchDetail(
    config: MbDirect.Config,
    type: String,
    id: Int,
    sourceId: String
): MovieDetailResponse? {
    return try {
        val imageBase = ImageConfig.imageBase
        val response = AtlanticDirect.getText(
            "${config.atlanticTmdbBase.trimEnd('/')}/$type/$id?language=en-US"
        ) ?: return null
        val json = JSONObject(response)
        val title = AtlanticDirect.optCleanString(json, "title").ifBlank {
            AtlanticDirect.optCleanString(json, "name")
        }
        if (title.isBlank()) return null

        val posterPath = AtlanticDirect.optCleanString(json, "poster_path")
        // An absolute "http" path is used as is, and a relative path gets ImageConfig.imageBase in
        // front. With a blank base, the poster is empty instead of a bare relative path.
        val poster = if (posterPath.isBlank()) {
            ""
        } else if (posterPath.startsWith("http")) {
            posterPath
        } else if (imageBase.isBlank()) {
            ""
        } else {
            imageBase + posterPath
        }

        val releaseDate = AtlanticDirect.optCleanString(json, "release_date")
            .ifBlank { AtlanticDirect.optCleanString(json, "first_air_date") }
        // The year is the first four characters, so "2019-05-03" gives "2019". Anything shorter
        // gives "".
        val year = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else ""
        // A missing or zero vote_average shows "8.5". Otherwise the value is rounded to one
        // decimal, so 7.26 gives "7.3".
        val rating = json.optDouble("vote_average", 0.0)
            .takeIf { it > 0 }
            ?.let { String.format(Locale.US, "%.1f", it) }
            ?: "8.5"
        val duration = when {
            json.optInt("runtime", 0) > 0 -> {
                val runtime = json.optInt("runtime", 0)
                // A runtime of 135 gives "02h 15m".
                String.format(Locale.US, "%02dh %02dm", runtime / 60, runtime % 60)
            }
            // A TV record without a runtime shows "45m". A movie without one shows nothing.
            type == "tv" -> "45m"
            else -> ""
        }

        val tags = ArrayList<String>()
        val genres = json.optJSONArray("genres")
        if (genres != null) {
            for (index in 0 until genres.length()) {
                genres.optJSONObject(index)
                    ?.optString("name")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { tags.add(it) }
            }
        }

        val seasons = ArrayList<SeasonItem>()
        if (type == "tv") {
            val seasonArray = json.optJSONArray("seasons")
            if (seasonArray != null) {
                for (index in 0 until seasonArray.length()) {
                    val season = seasonArray.optJSONObject(index) ?: continue
                    val seasonNumber = season.optInt("season_number", 0)
                    // Season 0 is skipped. A missing episode_count becomes 24, and 0 is raised to
                    // 1.
                    if (seasonNumber > 0) {
                        seasons.add(SeasonItem(seasonNumber, season.optInt("episode_count", 24).coerceAtLeast(1)))
                    }
                }
            }
            // If no season with a positive number was found, number_of_seasons (at least 1)
            // seasons of 24 episodes are built. For example, 3 gives seasons 1..3.
            if (seasons.isEmpty()) {
                val fallbackSeasons = json.optInt("number_of_seasons", 1).coerceAtLeast(1)
                for (seasonNumber in 1..fallbackSeasons) {
                    seasons.add(SeasonItem(seasonNumber, 24))
                }
            }
        }

        // The type is 2 for "tv" and 1 otherwise. The country comes only from the first production
        // country.
        MovieDetailResponse(
            sid = sourceId,
            title = title,
            subjectType = if (type == "tv") 2 else 1,
            year = year,
            rating = rating,
            duration = duration,
            country = json.optJSONArray("production_countries")
                ?.optJSONObject(0)
                ?.optString("name", "")
                .orEmpty(),
            genres = tags.joinToString(", "),
            desc = json.optString("overview", ""),
            poster = poster,
            seasons = seasons
        )
    } catch (_: Exception) {
        null
    }
}
