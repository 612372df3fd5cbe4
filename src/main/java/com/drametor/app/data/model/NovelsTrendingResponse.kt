/*
 * A trending page, read from "trending" or "items"; page defaults to 1.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class NovelsTrendingResponse(
    @SerializedName(value = "trending", alternate = ["items"]) val trending: List<NovelItem> = emptyList(),
    @SerializedName("hasMore") val hasMore: Boolean = false,
    @SerializedName("page") val page: Int = 1,
)
