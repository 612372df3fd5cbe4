package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** A novel or manga in the novels lists. */
data class NovelItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("source") val source: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("cover") val cover: String = "",
    @SerializedName("year") val year: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("genres") val genres: List<String> = emptyList(),
    @SerializedName("desc") val desc: String = "",
)
