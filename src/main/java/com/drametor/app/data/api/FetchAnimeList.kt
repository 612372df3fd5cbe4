/*
 * Fetches page one of popular TV shows with genre id 16, first aired on or before the date. There
 * is no original-language filter.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.MovieItem

suspend fun AtlanticDirect.fetchAnimeList(
    config: MbDirect.Config,
    date: String,
    includeAdult: Boolean
): List<MovieItem> =
    fetchTmdbList(
        config,
        "discover/tv?with_genres=16&first_air_date.lte=$date&sort_by=popularity.desc&language=en-US&page=1",
        "tv",
        includeAdult
    )
