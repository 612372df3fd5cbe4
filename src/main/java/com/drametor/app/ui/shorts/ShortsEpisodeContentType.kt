/*
 * Adapts a per-item content type lambda to an index-based lookup.
 */
package com.drametor.app.ui.shorts

private fun <T> itemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
