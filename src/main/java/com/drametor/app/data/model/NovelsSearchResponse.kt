/*
 * One page of novel search results; hasMore is false when absent.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class NovelsSearchResponse(
    @SerializedName("items") val items: List<NovelItem> = emptyList(),
    @SerializedName("hasMore") val hasMore: Boolean = false,
)
