/*
 * Gives a null content type for any suggestion item passed in.
 */
package com.drametor.app.ui.novels

private object SuggestionNoContentType : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
