/*
 * Content-type lambda that ignores its argument and always returns null.
 */
package com.drametor.app.ui.components

import kotlin.jvm.internal.Lambda

object ContinueWatchingNoContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(unused: Any?): Nothing? = null
}
