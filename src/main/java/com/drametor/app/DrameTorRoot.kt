package com.drametor.app

import android.net.Uri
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
    val currentRoute = backStackEntry?.destination?.route?.substringBefore('?') ?: "home"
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
        if (currentRoute in BOTTOM_NAV_ROUTES) {
            Box(Modifier.align(Alignment.BottomCenter)) {
                AltaBottomNav(currentRoute, onTabSelected = TabNavigation(navController, currentRoute))
            }
        }
    }

    // Read in composition, so a link that arrives through onNewIntent runs this again.
    val pendingLink = act?.deepLinkTarget
    LaunchedEffect(pendingLink) {
        val route = act?.consumeDeepLink() ?: return@LaunchedEffect
        navController.navigate(route, if (route == "home") NavigateHomeOptions else LaunchSingleTopUnlessWatch(route))
    }

    val blocked = act?.blockedPermissionMessage
    if (blocked != null) {
        val dismiss = DismissPermissionDialogAction(act)
        val openSettings = OpenPermissionSettingsAction(act)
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
