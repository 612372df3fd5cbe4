package com.drametor.app

import androidx.navigation.NavHostController

import com.drametor.app.ui.components.NavTab

/**
 * Navegación por pestañas inferior.
 *
 * - NavTab.Movies: navega a "home" con popUpTo("home") { inclusive = false }
 *   para que "home" se quede en la pila.
 *
 * - NavTab.Me cuando las descargas están abiertas: vuelve a "settings" si ya
 *   está en la pila; si no, navega a "settings".
 *
 * - Resto: navega a la ruta de la pestaña (si no es la actual) guardando y
 *   restaurando el estado.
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
