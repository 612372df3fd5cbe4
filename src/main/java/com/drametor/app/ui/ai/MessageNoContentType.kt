package com.drametor.app.ui.ai

// Default content type for chat message items: none.
internal object MessageNoContentType : (Any) -> Nothing? {
    /**
     * Returning null puts every message row in the same default content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
