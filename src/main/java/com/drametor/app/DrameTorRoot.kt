/*
 * Builds the root Compose tree: a NavHost with fade transitions whose graph comes from
 * AppNavGraph, a bottom navigation bar shown only on tab routes, and dialogs drawn over both.
 * MainActivity feeds the tree through two observed values. The first is a pending deep link, which
 * is consumed and then navigated to. The second is a blocked-permission message, which shows a
 * prompt to open settings. The crash and update dialogs each keep their own remembered state and
 * reach the backend through a new MovieRepository. watchRoute builds the watch URL that other
 * screens navigate with.
 */
package com.drametor.app

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.core.content.pm.PackageInfoCompat
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.AppVersionResponse
import com.drametor.app.data.util.CrashReporter
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.drametor.app.data.model.MovieItem
import com.drametor.app.ui.components.AltaBottomNav
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.brandDark
import com.drametor.app.ui.theme.brandSurface
import com.drametor.app.ui.theme.brandTextPrimary

/** Routes that show the bottom navigation: the five tabs, and downloads (reached from the Me tab). */
private val BOTTOM_NAV_ROUTES = setOf("home", "shorts", "novels", "ai", "settings", "downloads")

/**
 * Dark Material3 scheme with the brand colours; any slot not set here keeps the darkColorScheme
 * default.
 */
@Composable
fun DrameTorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = brandAccent,
            background = brandDark,
            surface = brandSurface,
            onBackground = brandTextPrimary,
            onSurface = brandTextPrimary,
        ),
        content = content,
    )
}

@Composable
fun DrameTorRoot() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Query arguments are cut off so the route can match BOTTOM_NAV_ROUTES, e.g. "search?q=x"
    // becomes "search". Before the first entry exists, the route counts as home.
    val currentRoute = backStackEntry?.destination?.route?.substringBefore('?') ?: "home"
    // Null when the context is not a MainActivity; then no deep link is consumed and no permission
    // dialog appears.
    val act = LocalContext.current as? MainActivity

    Box(Modifier.fillMaxSize()) {
        NavHost(
            navController = navController,
            startDestination = "home",
            enterTransition = FadeInEnterTransition,
            exitTransition = FadeOutExitTransition,
            popEnterTransition = FadeInPopEnterTransition,
            popExitTransition = FadeOutPopExitTransition,
            builder = AppNavGraph(navController),
        )
        // Drawn after the NavHost inside the same Box, so the bar lies over the screen content at
        // the bottom edge.
        if (currentRoute in BOTTOM_NAV_ROUTES) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                AltaBottomNav(currentRoute, onTabSelected = TabNavigation(navController, currentRoute))
            }
        }
    }

    // Read in composition, so a link that arrives through onNewIntent runs this again.
    val pendingLink = act?.deepLinkTarget
    // Keyed on the link value, so a new link restarts the effect. The effect consumes the link
    // from MainActivity, and a null result ends it without navigating.
    LaunchedEffect(pendingLink) {
        val route = act?.consumeDeepLink() ?: return@LaunchedEffect
        // Home uses NavigateHomeOptions. Any other route gets LaunchSingleTopUnlessWatch with the
        // full route, query included.
        navController.navigate(route, if (route == "home") NavigateHomeOptions else LaunchSingleTopUnlessWatch(route))
    }

    CrashReportDialog()
    UpdateDialog()

    val blocked = act?.blockedPermissionMessage
    if (blocked != null) {
        val dismiss = DismissPermissionDialogAction(act)
        val openSettings = OpenPermissionSettingsAction(act)
        // Shown while MainActivity holds a message. "Open settings" runs openSettings and then
        // dismiss, so the prompt closes on either button.
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Permission needed") },
            text = { Text(blocked) },
            confirmButton = { TextButton(onClick = { openSettings(); dismiss() }) { Text("Open settings") } },
            dismissButton = { TextButton(onClick = dismiss) { Text("Not now") } },
        )
    }
}

/** The watch route of a title, with the five keys that MainActivity.parseUriDestination reads back. */
fun watchRoute(m: MovieItem): String =
    "watch?sid=${Uri.encode(m.sid)}&dp=${Uri.encode(m.dp)}&title=${Uri.encode(m.title)}&se=&ep="

/** Offers the crash report that the handler wrote before the last exit. */
@Composable
private fun CrashReportDialog() {
    val appContext = LocalContext.current.applicationContext
    // remember keeps the report read once rather than on every recomposition; a null report shows
    // no dialog.
    val report = remember { mutableStateOf(CrashReporter.pendingReport(appContext as Application)) }
    val text = report.value ?: return
    val scope = rememberCoroutineScope()
    val clear = ClearCrashReportAction(appContext, report)
    // Only the first 400 characters are shown. "Send report" posts the full text in the
    // composition's scope, so the post is cancelled if this dialog leaves the composition.
    AlertDialog(
        onDismissRequest = clear,
        title = { Text("DrameTor stopped last time") },
        text = { Text(text.take(400)) },
        confirmButton = {
            TextButton(onClick = { scope.launch { postCrashReport(MovieRepository(), text); clear() } }) { Text("Send report") }
        },
        dismissButton = {
            Row {
                // Share gets the full report text, not the 400-character preview.
                TextButton(onClick = SendCrashLogAction(appContext, text)) { Text("Share") }
                TextButton(onClick = clear) { Text("Dismiss") }
            }
        },
    )
}

/** Asks once per start for the app version and offers a newer one. */
@Composable
private fun UpdateDialog() {
    val appContext = LocalContext.current.applicationContext
    val updateInfo = remember { mutableStateOf<AppVersionResponse?>(null) }
    val updateDismissed = remember { mutableStateOf(false) }
    // Keyed on Unit, so the check runs once while this dialog stays composed. A failed fetch
    // leaves updateInfo null, and nothing is shown.
    LaunchedEffect(Unit) {
        val installed = installedVersionCode(appContext)
        // Only a strictly higher versionCode is offered; e.g. installed 42 and server 42 shows
        // nothing.
        fetchAppVersion(MovieRepository()).onSuccess { if (it.versionCode > installed) updateInfo.value = it }
    }
    val info = updateInfo.value ?: return
    // Both flags live only in remembered state, so a dismissed offer returns on the next start.
    if (updateDismissed.value) return
    // Below force_min_code the installed version may no longer be used: no "Later".
    val forced = installedVersionCode(appContext) < info.forceMinCode
    // When forced, outside taps and back do nothing and there is no "Later" button, so Update is
    // the only action. For example, installed 10 with forceMinCode 12 is forced.
    AlertDialog(
        onDismissRequest = if (forced) NoOpAction else DismissUpdateAction(updateDismissed, updateInfo),
        title = { Text("Update available: ${info.versionName}") },
        text = { Text(info.notes.ifBlank { "A new version of DrameTor is ready." }) },
        confirmButton = {
            TextButton(onClick = StartUpdateDownloadAction(appContext, info, updateDismissed, updateInfo)) { Text("Update") }
        },
        dismissButton = if (forced) null else {
            { TextButton(onClick = DismissUpdateAction(updateDismissed, updateInfo)) { Text("Later") } }
        },
    )
}

/**
 * Returns 0 when the package info can't be read. Then any positive server versionCode counts as
 * newer, and any positive forceMinCode forces the update.
 */
private fun installedVersionCode(context: Context): Long = try {
    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
} catch (_: Exception) { 0L }
