/*
 * A content-type function that gives null for every list item.
 */
package com.drametor.app.ui.shorts

import kotlin.jvm.functions.Function1

object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(
        item: Any?
    ): Nothing? {
        return null
    }
}
