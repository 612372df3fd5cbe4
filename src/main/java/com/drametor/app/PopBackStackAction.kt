/*
 * Wraps the controller's popBackStack as a no-argument callback; its Boolean result is discarded.
 */
package com.drametor.app

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
