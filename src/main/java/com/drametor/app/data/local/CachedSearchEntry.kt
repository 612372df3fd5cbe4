/*
 * One cached search result: the normalized key, the typed query, the movie rows and the
 * epoch-millisecond time they were stored.
 */
package com.drametor.app.data.local

import com.drametor.app.data.model.MovieItem
import com.google.gson.annotations.SerializedName

data class CachedSearchEntry(
    @SerializedName("key")      val key: String = "",
    @SerializedName("query")    val query: String = "",
    @SerializedName("items")    val items: List<MovieItem> = emptyList(),
    @SerializedName("cachedAt") val cachedAt: Long = 0L,
)
