package com.drametor.app.ui.watch

// Maps an item index to the key supplied for that item.
private class IndexedItemKey(val key: (Int, Any?) -> Any, val items: List<*>) : (Int) -> Any {
    /**
     * An idx outside items throws rather than producing a key.
     */
    override fun invoke(idx: Int): Any = key(idx, items[idx])
}
