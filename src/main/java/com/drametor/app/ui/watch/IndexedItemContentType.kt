package com.drametor.app.ui.watch

// Content type for each item; every item shares the null content type.
private class IndexedItemContentType(val items: List<*>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // The read throws for an idx outside items, even though its value is discarded.
        items[idx]
        return null
    }
}
