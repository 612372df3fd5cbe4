/*
 * Turns a per-item key function into one taking a list index.
 */
package com.drametor.app.ui.novels

private class FilterItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
