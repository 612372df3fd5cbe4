/*
 * A zero-argument callback that does nothing, usable wherever an action is required.
 */
package com.drametor.app.ui.shorts

internal object ShortsScreenNoOpAction : Function0<Unit> {
    override fun invoke() = Unit
}
