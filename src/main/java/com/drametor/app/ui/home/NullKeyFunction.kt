package com.drametor.app.ui.home

/**
 * Function object that returns null for any item, whatever its value.
 */
internal object NullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
