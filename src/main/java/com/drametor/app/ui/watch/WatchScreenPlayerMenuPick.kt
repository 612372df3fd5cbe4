/*
 * Binds one string value to a callback, producing a no-argument action that passes that value.
 */
package com.drametor.app.ui.watch

private class WatchScreenPlayerMenuPick(
    private val onPick: (String) -> Unit,
    private val value: String,
) : () -> Unit {
    override fun invoke() = onPick(value)
}
