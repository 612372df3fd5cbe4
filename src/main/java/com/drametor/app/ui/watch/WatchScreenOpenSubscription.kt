package com.drametor.app.ui.watch

/**
 * Wraps the callback so it fits wherever a () -> Unit is expected.
 */
private class WatchScreenOpenSubscription(
    private val onOpenSubscription: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenSubscription()
}
