/*
 * A shared () -> Unit that does nothing, for callbacks needing no action.
 */
package com.drametor.app.ui.shorts

internal object ShortsScreenNoOp : () -> Unit {
    override fun invoke() {}
}
