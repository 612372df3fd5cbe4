package com.drametor.app

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drametor.app.ui.shorts.ShortsScreen

// The NavHost destinations of AppNavGraph. Inside a destination the lifecycle owner is its own
// back-stack entry, so route arguments are read from that entry rather than from whichever entry
// is current while two screens cross-fade.

@Composable
private fun routeArg(name: String): String =
    (LocalLifecycleOwner.current as? NavBackStackEntry)?.arguments?.getString(name) ?: ""

/** Stands in for a route whose screen is not in the build yet. */
@Composable
private fun RoutePlaceholder(route: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(route) }
}

@Composable
internal fun HomeContent(navController: NavHostController) = RoutePlaceholder("home")

@Composable
internal fun ShortsContent(navController: NavHostController) = ShortsScreen(
    onGoHome = { navController.navigate("home", NavigateHomeOptions) },
    onSearchSubmit = { q -> navController.navigate("search?q=" + Uri.encode(q), LaunchSingleTopUnlessWatch("search")) },
    onOpenSubscription = { navController.navigate("subscription", LaunchSingleTopUnlessWatch("subscription")) },
)

@Composable
internal fun NovelsContent(navController: NavHostController) = RoutePlaceholder("novels")

@Composable
internal fun NovelDetailContent(navController: NavHostController) =
    RoutePlaceholder("novel_detail/${routeArg("source")}/${routeArg("id")}")

@Composable
internal fun NovelReaderContent(navController: NavHostController) =
    RoutePlaceholder("novel_reader/${routeArg("id")}/${routeArg("title")}/${routeArg("source")}")

@Composable
internal fun AiContent() = RoutePlaceholder("ai")

@Composable
internal fun DownloadsContent(navController: NavHostController) = RoutePlaceholder("downloads")

@Composable
internal fun SettingsContent(navController: NavHostController) = RoutePlaceholder("settings")

@Composable
internal fun SubscriptionContent(navController: NavHostController) = RoutePlaceholder("subscription")

@Composable
internal fun CheckoutContent(navController: NavHostController) =
    RoutePlaceholder("checkout?url=${routeArg("url")}&txRef=${routeArg("txRef")}")

@Composable
internal fun SearchContent(navController: NavHostController) = RoutePlaceholder("search?q=${routeArg("q")}")

@Composable
internal fun WatchContent(navController: NavHostController) =
    RoutePlaceholder("watch?sid=${routeArg("sid")}&dp=${routeArg("dp")}&title=${routeArg("title")}&se=${routeArg("se")}&ep=${routeArg("ep")}")
