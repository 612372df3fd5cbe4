package com.drametor.app

import androidx.navigation.NavOptionsBuilder

// `launchSingleTop = !route.startsWith("watch")` — watch routes may be
// stacked repeatedly, all other routes are single-top.
internal class LaunchSingleTopUnlessWatch(private val route: String) : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = !route.startsWith("watch")
    }
}
