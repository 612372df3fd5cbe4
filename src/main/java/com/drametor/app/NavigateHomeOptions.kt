package com.drametor.app

import androidx.navigation.NavOptionsBuilder

// navigate("home") { popUpTo("home") { inclusive = false }; launchSingleTop = true }
internal object NavigateHomeOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo("home", PopUpToNotInclusive)
        // don't add another home entry if home is already on top
        builder.launchSingleTop = true
    }
}
