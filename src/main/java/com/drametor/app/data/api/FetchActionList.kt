/*
 * Fetches page one of popular movies with genre id 28, released on or before the given date,
 * through fetchTmdbList.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.MovieItem

suspend fun AtlanticDirect.fetchActionList(
    config: MbDirect.Config,
    date: String,
    includeAdult: Boolean
): List<MovieItem> =
    fetchTmdbList(
        config,
        "discover/movie?with_genres=28&primary_release_date.lte=$date&sort_by=popularity.desc&language=en-US&page=1",
        "movie",
        includeAdult
    )
