package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** One page of movies for a category. */
data class CategoryResponse(
    @SerializedName("kind") val kind: String = "",
    @SerializedName("page") val page: Int = 1,
    @SerializedName("items") val items: List<MovieItem> = emptyList(),
    @SerializedName("hasMore") val hasMore: Boolean = false
)
