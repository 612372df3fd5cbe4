/*
 * Looks up a target from a free-text title and returns that target's recommendations, using the
 * target's own id and media type. It returns an empty list when no target matches.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.MovieItem

internal suspend fun resolveRecommendationsInternal(
    config: MbDirect.Config,
    query: String,
    isSeries: Boolean,
    movieYear: String,
    includeAdult: Boolean
): List<MovieItem> {
    val target = AtlanticDirect.findTargetForTitle(
        config, query, isSeries, movieYear, includeAdult
    ) ?: return emptyList()
    return AtlanticDirect.getRecommendations(config, target.tmdbId, target.mediaType, includeAdult)
}
