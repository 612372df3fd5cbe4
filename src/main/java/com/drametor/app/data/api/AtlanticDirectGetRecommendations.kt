/*
 * Builds a recommendation list for a title. It always fetches the recommendations path first. When
 * that yields fewer than six items, it tops the list up from the similar path. Similar items are
 * only added when their genres overlap the recommendations' genres. Items are deduplicated by sid,
 * and the first occurrence wins, so recommendations keep their order ahead of similar titles.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.MovieItem

internal suspend fun fetchRecommendations(
    config: MbDirect.Config,
    tmdbId: Int,
    mediaType: String,
    includeAdult: Boolean
): List<MovieItem> {
    if (!config.atlanticClientEnabled || tmdbId <= 0) return emptyList()
    val typeSeg = if (mediaType.equals("tv", ignoreCase = true)) "tv" else "movie"
    val primaryPath = "$typeSeg/$tmdbId/recommendations?language=en-US&page=1"
    val primary = AtlanticDirect.fetchTmdbList(config, primaryPath, typeSeg, includeAdult)
    // Six or more recommendations skip the similar request entirely.
    if (primary.size >= 6) return primary

    val secondaryPath = "$typeSeg/$tmdbId/similar?language=en-US&page=1"
    val secondary = AtlanticDirect.fetchTmdbList(config, secondaryPath, typeSeg, includeAdult)

    val seen = linkedSetOf<String>()
    val merged = mutableListOf<MovieItem>()
    fun addUnique(items: List<MovieItem>) {
        items.forEach { item -> if (seen.add(item.sid)) merged.add(item) }
    }
    addUnique(primary)

    // Similar titles only fill up the list when they share a genre with the recommendations
    val primaryGenres = primary.flatMap { it.genre.split(",") }
        .map { it.trim().lowercase() }
        .filter { it.length >= 3 }
        .toSet()

    secondary.forEach { item ->
        if (item.sid in seen) return@forEach
        // An empty primary list leaves primaryGenres empty, so every unseen similar item is
        // accepted. For example, primary genres "Drama, Action" give {drama, action}, so a similar
        // item tagged "Action" passes.
        if (primaryGenres.isEmpty() ||
            item.genre.split(",").any { it.trim().lowercase() in primaryGenres }
        ) {
            if (seen.add(item.sid)) merged.add(item)
        }
    }
    return merged
}
