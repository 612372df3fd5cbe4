/*
 * Adapts a no-argument callback into a function object that forwards each invocation to it.
 */
package com.drametor.app.ui.watch

internal class WatchScreenOpenSubscription(
    private val onOpenSubscription: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenSubscription()
}
