/*
 * Returns null as the content type for every in-range index; out-of-range indexes throw.
 */
package com.drametor.app.ui.shorts

import com.drametor.app.data.model.PdItem

internal class PdRailItemType(private val items: List<PdItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
