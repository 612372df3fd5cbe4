/*
 * A two-string callback that ignores both arguments and does nothing.
 */
package com.drametor.app.ui.subscription

internal object IgnoreStringPair : (String, String) -> Unit {

    override fun invoke(p1: String, p2: String) = Unit
}
