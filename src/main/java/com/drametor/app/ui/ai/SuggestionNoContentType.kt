package com.drametor.app.ui.ai

// Default content type for suggestion items: none.
internal object SuggestionNoContentType : (Any) -> Nothing? {
    /**
     * Returning null puts every suggestion in the same default content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
