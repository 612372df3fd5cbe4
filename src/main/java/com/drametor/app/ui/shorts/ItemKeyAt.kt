package com.drametor.app.ui.shorts

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Turns a list index into the key of the item there; an index outside items throws from get.
 */
class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
