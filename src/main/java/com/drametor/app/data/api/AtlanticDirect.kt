/*
 * Assembles a discover payload from nine list fetches started concurrently on the IO dispatcher.
 * Each fetch gets the shared config, the destek flag and a date-bounded path. Some rows retry a
 * second path when the first comes back empty. The three primary rows decide whether anything is
 * built, and the genre rows are awaited only while the response is filled in.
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

/**
 * Builds the discover screen directly from TMDB list endpoints, fetching all
 * rows in parallel. Returns null when every primary row is empty or on error.
 */
internal object AtlanticDirect {

    suspend fun getDiscover(config: MbDirect.Config, destek: Boolean): DiscoverResponse? = withContext(Dispatchers.IO) {
        try {
            // Locale.US keeps the digits ASCII in the query. The date caps release and air dates
            // so titles not yet out are excluded.
            val todayIso = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // A structured scope means one failing fetch cancels its siblings and rethrows, so the
            // outer catch sees it.
            coroutineScope {
                // The fallback path runs only when the first list is empty, and it runs
                // sequentially inside the same async.
                val trendingDef = async { fetchTmdbList(config, "trending/movie/day?language=en-US", "movie", destek).ifEmpty { fetchTmdbList(config, "movie/now_playing?language=en-US&page=1", "movie", destek) } }
                val moviesDef = async {
                    fetchTmdbList(config, "discover/movie?sort_by=popularity.desc&primary_release_date.lte=$todayIso&language=en-US&page=1", "movie", destek).ifEmpty { fetchTmdbList(config, "trending/movie/day?language=en-US", "movie", destek) }
                }
                val seriesDef = async {
                    fetchTmdbList(config, "discover/tv?sort_by=popularity.desc&first_air_date.lte=$todayIso&language=en-US&page=1", "tv", destek).ifEmpty { fetchTmdbList(config, "trending/tv/day?language=en-US", "tv", destek) }
                }
                val actionDef = async { fetchActionList(config, todayIso, destek) }
                val comedyDef = async { fetchComedyList(config, todayIso, destek) }
                val horrorDef = async { fetchTmdbList(config, "discover/movie?with_genres=27&primary_release_date.lte=$todayIso&sort_by=popularity.desc&language=en-US&page=1", "movie", destek) }
                val scifiDef = async { fetchTmdbList(config, "discover/movie?with_genres=878&primary_release_date.lte=$todayIso&sort_by=popularity.desc&language=en-US&page=1", "movie", destek) }
                val animeDef = async { fetchAnimeList(config, todayIso, destek) }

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
                    hero = trend.take(5),
                    trendingMovies = trend,
                    popularMovies = moviesList.take(15),
                    popularSeries = seriesList.take(15),
                    latestMovies = seriesList,
                    actionMovies = actionDef.await(),
                    comedyMovies = comedyDef.await(),
                    horrorMovies = horrorDef.await(),
                    scifiMovies = scifiDef.await(),
                    animes = animeDef.await(),
                    popularMoviesThisWeek = moviesList,
                    popularSeriesThisWeek = trend
                )
            }
        } catch (e: Exception) {
            // Any fetch or formatting exception ends up here, so callers see the same null as the
            // all-empty case.
            null
        }
    }
}
