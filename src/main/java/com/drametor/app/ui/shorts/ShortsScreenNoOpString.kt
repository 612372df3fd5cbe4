/*
 * A callback that accepts a String and ignores it, returning Unit.
 */
package com.drametor.app.ui.shorts

internal object ShortsScreenNoOpString : Function1<String, Unit> {
    override fun invoke(it: String) = Unit
}
