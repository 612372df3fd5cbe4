package com.drametor.app.ui.watch

class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Default content type: the item is only looked up, no type is given
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, even though the item is discarded.
        items[index]
        return null
    }
}
