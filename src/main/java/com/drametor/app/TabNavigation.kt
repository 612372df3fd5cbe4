package com.drametor.app

import androidx.navigation.NavHostController

import com.drametor.app.ui.components.NavTab

/**
 * Bottom tab navigation.
 *
 * - NavTab.Movies: navigates to "home" with popUpTo("home") { inclusive = false }
 *   so that "home" stays on the stack.
 *
 * - NavTab.Me while downloads are open: goes back to "settings" if it is already
 *   on the stack; otherwise navigates to "settings".
 *
 * - Others: navigate to the tab's route (if it is not the current one), saving and
 *   restoring state.
 */
internal class TabNavigation(
    private val navController: NavHostController,
    private val currentRoute: String?,
) : (NavTab) -> Unit {
    override fun invoke(tab: NavTab) {
        if (tab == NavTab.Movies) {
            navController.navigate("home") {
                // Pops everything above "home" but keeps "home" itself; launchSingleTop then
                // reuses it instead of stacking a second copy.
                popUpTo("home") { inclusive = false }
                launchSingleTop = true
            }
        } else if (tab == NavTab.Me && currentRoute == "downloads") {
            // popBackStack returns false when "settings" is not on the back stack; only then is a
            // new "settings" entry pushed.
            if (!navController.popBackStack("settings", inclusive = false)) {
                navController.navigate("settings") {
                    popUpTo("home") { saveState = true }
                    launchSingleTop = true
                }
            }
        } else if (currentRoute != tab.route) {
            navController.navigate(tab.route) {
                popUpTo("home") { saveState = true }
                launchSingleTop = true
                // Reapplies the state that saveState stored when this tab was last popped back to
                // "home".
                restoreState = true
            }
        }
    }
}
