/*
 * Turns a two-argument key function into an index-only one by looking up items[index] and passing
 * it along.
 */
package com.drametor.app.ui.shorts

import com.drametor.app.data.model.PdItem

internal class PdRailItemKeyOf(
    private val key: (Int, PdItem) -> Any,
    private val items: List<PdItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
