/*
 * Content-type function returning null for every item it is given.
 */
package com.drametor.app.ui.novels

private object FilterNoContentType : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
