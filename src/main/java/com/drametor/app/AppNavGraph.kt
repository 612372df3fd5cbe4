/*
 * Registers the app's screens on a NavGraphBuilder. The class is a function of NavGraphBuilder, so
 * it can be passed wherever a graph-builder lambda is expected. Each route maps to a screen
 * composable that gets the same NavHostController, except "ai", whose screen gets none.
 * Path-segment routes need every argument present to match. Query-style routes (checkout, search,
 * watch) give each argument an empty-string default, so any subset of parameters still matches.
 */
package com.drametor.app

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

// Builder for the NavHost graph: registers every app destination, each
// screen getting the shared NavController.
internal class AppNavGraph(private val navController: NavHostController) :
    Function1<NavGraphBuilder, Unit> {
    override fun invoke(navGraph: NavGraphBuilder) {
        navGraph.composable(route = "home") {
            HomeContent(navController = navController)
        }
        navGraph.composable(route = "shorts") {
            ShortsContent(navController = navController)
        }
        navGraph.composable(route = "novels") {
            NovelsContent(navController = navController)
        }
        // Both source and id are path segments, so "novel_detail/x" without an id does not match
        // this route.
        navGraph.composable(
            route = "novel_detail/{source}/{id}",
            arguments = listOf(navArgument("source") { type = NavType.StringType }, navArgument("id") { type = NavType.StringType }),
        ) {
            NovelDetailContent(navController = navController)
        }
        navGraph.composable(
            route = "novel_reader/{id}/{title}/{source}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }, navArgument("title") { type = NavType.StringType }, navArgument("source") { type = NavType.StringType }),
        ) {
            NovelReaderContent(navController = navController)
        }
        navGraph.composable(route = "ai") {
            AiContent()
        }
        navGraph.composable(route = "downloads") {
            DownloadsContent(navController = navController)
        }
        navGraph.composable(route = "settings") {
            SettingsContent(navController = navController)
        }
        navGraph.composable(route = "subscription") {
            SubscriptionContent(navController = navController)
        }
        // Plain "checkout" matches here, with url and txRef both read as "".
        navGraph.composable(
            route = "checkout?url={url}&txRef={txRef}",
            arguments = listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" }, navArgument("txRef") { type = NavType.StringType; defaultValue = "" }),
        ) {
            CheckoutContent(navController = navController)
        }
        navGraph.composable(
            route = "search?q={q}",
            arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" }),
        ) {
            SearchContent(navController = navController)
        }
        // Season and episode are typed as strings too, so an omitted one arrives as "" rather than
        // a number.
        navGraph.composable(
            route = "watch?sid={sid}&dp={dp}&title={title}&se={se}&ep={ep}",
            arguments = listOf(navArgument("sid") { type = NavType.StringType; defaultValue = "" }, navArgument("dp") { type = NavType.StringType; defaultValue = "" }, navArgument("title") { type = NavType.StringType; defaultValue = "" }, navArgument("se") { type = NavType.StringType; defaultValue = "" }, navArgument("ep") { type = NavType.StringType; defaultValue = "" }),
        ) {
            WatchContent(navController = navController)
        }
    }
}
