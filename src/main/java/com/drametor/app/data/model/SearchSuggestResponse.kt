package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Autocomplete suggestions.
 */
data class SearchSuggestResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("suggestions") val suggestions: List<String> = emptyList()
)
