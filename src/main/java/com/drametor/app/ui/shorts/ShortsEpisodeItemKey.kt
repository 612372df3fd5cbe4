/*
 * Adapts a per-item key lambda to an index-based key lookup.
 */
package com.drametor.app.ui.shorts

private fun <T> itemKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index -> key(items[index]) }
