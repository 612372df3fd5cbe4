/*
 * Provides the pop-enter animation as a singleton function object; it ignores its scope argument
 * and returns the same fade as the forward enter transition, with 120 ms tween timing.
 */
package com.drametor.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.navigation.NavBackStackEntry

// 120 ms fade-in when going back, without scaling.
internal object FadeInPopEnterTransition : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    override fun invoke(navHostScope: AnimatedContentTransitionScope<NavBackStackEntry>): EnterTransition =
        fadeIn(animationSpec = tween(120))
}
