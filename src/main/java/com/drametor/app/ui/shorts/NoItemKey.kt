/*
 * Ignores its argument and always returns null, regardless of the input.
 */
package com.drametor.app.ui.shorts

object NoItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
