/*
 * Builds the content lambda for the home destination, turning each HomeScreen callback into a
 * route string and handing it to the shared NavHostController. Item clicks branch on the sid
 * prefix, while search text and Continue Watching entries are packed into query parameters, each
 * value percent-encoded so it survives route parsing.
 */
package com.drametor.app

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.drametor.app.ui.home.HomeScreen

import java.nio.charset.StandardCharsets

/**
 * Main "home" destination.
 *
 * Clicking an item:
 *   - Prefix `mf:` or `md:`  →  `novel_detail/{source}/{id}`.
 *   - Any other SID          →  the route of `watchRoute`.
 */
internal fun navHomeDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    HomeScreen(
        onMovieClick = { m ->
            when {
                m.sid.startsWith("mf:") || m.sid.startsWith("md:") -> {
                    // Only mf: or md: reach this branch, so anything not mf: is md:; for example
                    // md:abc gives mangadex.
                    val source = if (m.sid.startsWith("mf:")) "mangafire" else "mangadex"
                    // Splits at the first colon only: md:a:b keeps a:b as the id.
                    val mangaId = m.sid.substringAfter(":")
                    // URLEncoder form-encodes each segment, so a slash in the id becomes %2F and
                    // cannot add a path segment.
                    navController.navigate(
                        "novel_detail/" +
                            java.net.URLEncoder.encode(source, StandardCharsets.UTF_8.toString()) +
                            "/" +
                            java.net.URLEncoder.encode(mangaId, StandardCharsets.UTF_8.toString()),
                    )
                }
                else -> {
                    navController.navigate(watchRoute(m)) { launchSingleTop = true }
                }
            }
        },
        onSearch = { query ->
            val route = "search?q=" + java.net.URLEncoder.encode(query, StandardCharsets.UTF_8.toString())
            navController.navigate(route) { launchSingleTop = true }
        },
        // A Continue Watching card carries its season and episode, so a series resumes where it was left.
        onHistoryClick = { h ->
            val route = "watch?sid=${Uri.encode(h.sid)}&dp=${Uri.encode(h.dp)}&title=${Uri.encode(h.title)}" +
                "&se=${Uri.encode(h.se.orEmpty())}&ep=${Uri.encode(h.ep.orEmpty())}"
            navController.navigate(route) { launchSingleTop = true }
        },
    )
}
