/*
 * Provides the enter animation for navigation host destinations as a singleton function object;
 * the scope passed in is never read, so every route gets the identical fade.
 */
package com.drametor.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.navigation.NavBackStackEntry

// 120 ms fade-in, without scaling.
internal object FadeInEnterTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(navHostScope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        fadeIn(animationSpec = tween(120))
}
