/*
 * Wraps a callback as a function object that forwards each invocation to it.
 */
package com.drametor.app.ui.profile

internal class OpenSubscriptionAction(
    private val onOpenSubscription: () -> Unit
) : () -> Unit {
    override fun invoke() = onOpenSubscription.invoke()
}
