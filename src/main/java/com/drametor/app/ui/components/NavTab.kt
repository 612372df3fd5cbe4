/*
 * Closed set of navigation tabs, each pairing a route with its display label; the two can differ,
 * as Movies uses home.
 */
package com.drametor.app.ui.components

sealed class NavTab(val route: String, val label: String) {
    object Movies : NavTab("home", "Movies")
    object Shorts : NavTab("shorts", "Shorts")
    object Novels : NavTab("novels", "Novels")
    object MovAi : NavTab("ai", "MovAi")
    object Me : NavTab("settings", "Me")
}
