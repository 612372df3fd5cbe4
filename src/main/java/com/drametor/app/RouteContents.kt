/*
 * Supplies the composable content for each NavHost destination, turning screen callbacks into
 * navigate calls with encoded route strings. Arguments are read through routeArg from the
 * destination's own back-stack entry; an absent argument yields an empty string. Novel and manga
 * routes carry source, id and title as path segments, while watch, search and checkout carry
 * theirs as query parameters. Back actions go through PopBackStackAction, except on the watch
 * screen, which pops directly.
 */
package com.drametor.app

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drametor.app.ui.ai.AiScreen
import com.drametor.app.ui.search.SearchScreen
import com.drametor.app.ui.novels.NovelDetailScreen
import com.drametor.app.ui.novels.NovelReaderScreen
import com.drametor.app.ui.novels.NovelsScreen
import com.drametor.app.ui.watch.WatchScreen
import com.drametor.app.ui.subscription.CheckoutWebView
import com.drametor.app.ui.subscription.SubscriptionScreen
import com.drametor.app.ui.profile.ProfileScreen
import com.drametor.app.ui.downloads.DownloadsScreen
import com.drametor.app.ui.shorts.ShortsScreen

// The NavHost destinations of AppNavGraph. Inside a destination the lifecycle owner is its own
// back-stack entry, so route arguments are read from that entry rather than from whichever entry
// is current while two screens cross-fade.

@Composable
private fun routeArg(name: String): String =
    (LocalLifecycleOwner.current as? NavBackStackEntry)?.arguments?.getString(name) ?: ""

/**
 * Unlike routeArg, this cast is not a safe cast, so it throws if the lifecycle owner is not a
 * back-stack entry.
 */
@Composable
internal fun AnimatedContentScope.HomeContent(navController: NavHostController) =
    navHomeDestination(navController)(this, LocalLifecycleOwner.current as NavBackStackEntry)

@Composable
internal fun ShortsContent(navController: NavHostController) = ShortsScreen(
    onGoHome = { navController.navigate("home", NavigateHomeOptions) },
    onSearchSubmit = { q -> navController.navigate("search?q=" + Uri.encode(q), LaunchSingleTopUnlessWatch("search")) },
    onOpenSubscription = { navController.navigate("subscription", LaunchSingleTopUnlessWatch("subscription")) },
)

@Composable
internal fun NovelsContent(navController: NavHostController) = NovelsScreen(onNovelClick = { n ->
    // The source goes lowercase: the detail call and its labels compare it exactly.
    navController.navigate("novel_detail/${Uri.encode(n.source.lowercase())}/${Uri.encode(n.id)}")
})

@Composable
internal fun NovelDetailContent(navController: NavHostController) {
    // Kept in a local so the reader route receives the same source this detail screen was opened
    // with.
    val source = routeArg("source")
    // A blank chapter title becomes "Chapter" before encoding, so the reader route's title segment
    // is never empty.
    NovelDetailScreen(
        novelId = routeArg("id"),
        source = source,
        onBack = PopBackStackAction(navController),
        onChapterClick = { chapterId, title ->
            navController.navigate("novel_reader/${Uri.encode(chapterId)}/${Uri.encode(title.ifBlank { "Chapter" })}/${Uri.encode(source)}")
        }
    )
}

@Composable
internal fun NovelReaderContent(navController: NavHostController) = NovelReaderScreen(
    chapterId = routeArg("id"),
    title = routeArg("title"),
    source = routeArg("source"),
    onBack = PopBackStackAction(navController)
)

@Composable
internal fun AiContent() = AiScreen()

/**
 * Downloaded titles may lack dp, title, season or episode. Nulls become empty values, and
 * WatchContent turns a blank se or ep into null.
 */
@Composable
internal fun DownloadsContent(navController: NavHostController) = DownloadsScreen(
    onBack = PopBackStackAction(navController),
    onOpenTitle = { m ->
        navController.navigate("watch?sid=${Uri.encode(m.sid)}&dp=${Uri.encode(m.dp ?: "")}&title=${Uri.encode(m.title ?: "")}&se=${Uri.encode(m.se ?: "")}&ep=${Uri.encode(m.ep ?: "")}")
    },
    onOpenMangaChapter = { _, chapterId, title, source ->
        navController.navigate("novel_reader/${Uri.encode(chapterId)}/${Uri.encode(title)}/${Uri.encode(source)}")
    },
)

/**
 * Movie taps go through watchRoute, so season and episode start blank.
 */
@Composable
internal fun SettingsContent(navController: NavHostController) = ProfileScreen(
    onMovieClick = { navController.navigate(watchRoute(it)) },
    onOpenDownloads = { navController.navigate("downloads") },
    onOpenSubscription = { navController.navigate("subscription") },
)

@Composable
internal fun SubscriptionContent(navController: NavHostController) = SubscriptionScreen(
    onBack = PopBackStackAction(navController),
    onOpenCheckout = { url, txRef -> navController.navigate("checkout?url=${Uri.encode(url)}&txRef=${Uri.encode(txRef)}") },
)

@Composable
internal fun CheckoutContent(navController: NavHostController) =
    CheckoutWebView(routeArg("url"), routeArg("txRef"), onBack = PopBackStackAction(navController))

/**
 * Example: sid "mf:abc" navigates to novel_detail/mangafire/abc. Only the part after the first
 * colon is encoded, since the fixed source name needs no encoding.
 */
@Composable
internal fun SearchContent(navController: NavHostController) =
    SearchScreen(initialQuery = routeArg("q"), onBack = PopBackStackAction(navController), onMovieClick = { m ->
        // mf:/md: titles open the novel detail, every other title the watch route, as on home.
        if (m.sid.startsWith("mf:") || m.sid.startsWith("md:")) {
            val source = if (m.sid.startsWith("mf:")) "mangafire" else "mangadex"
            navController.navigate("novel_detail/$source/${Uri.encode(m.sid.substringAfter(":"))}")
        } else {
            // launchSingleTop makes an existing watch entry on top of the stack get reused instead
            // of a second one being stacked.
            navController.navigate(watchRoute(m)) { launchSingleTop = true }
        }
    })

/**
 * se and ep become null when blank, as they always are from watchRoute, so WatchScreen gets no
 * start season or episode then.
 */
@Composable
internal fun WatchContent(navController: NavHostController) = WatchScreen(
    routeArg("sid"), routeArg("dp"), routeArg("title"),
    onBack = { navController.popBackStack() },
    onMovieClick = { navController.navigate(watchRoute(it)) },
    startSeason = routeArg("se").ifBlank { null },
    startEpisode = routeArg("ep").ifBlank { null },
    onOpenSubscription = { navController.navigate("subscription") },
)
