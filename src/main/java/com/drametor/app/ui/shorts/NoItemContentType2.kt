/*
 * Ignores its argument and returns null every time, whatever is passed.
 */
package com.drametor.app.ui.shorts

object NoItemContentType2 : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
