package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Paged search response.
 */
data class SearchResponse(
    @SerializedName("items") val items: List<MovieItem> = emptyList(),
    @SerializedName("page") val page: Int = 1,
    @SerializedName("hasMore") val hasMore: Boolean = false
)
