/*
 * Ignores its argument and always returns null, for any input given.
 */
package com.drametor.app.ui.shorts

object NoItemContentType : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
