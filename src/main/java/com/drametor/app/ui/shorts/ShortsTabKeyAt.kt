/*
 * Index-to-key adapter: applies key to items[index]; a bad index throws.
 */
package com.drametor.app.ui.shorts

internal class ShortsTabKeyAt(private val key: (Any?) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
