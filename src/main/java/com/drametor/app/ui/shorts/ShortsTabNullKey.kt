/*
 * A key function that ignores its argument and always returns null.
 */
package com.drametor.app.ui.shorts

internal object ShortsTabNullKey : (Any?) -> Void? {
    override fun invoke(value: Any?): Void? = null
}
