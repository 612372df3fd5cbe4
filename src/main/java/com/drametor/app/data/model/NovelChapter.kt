package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** A chapter of a novel; number is text ("12", "12.5"). */
data class NovelChapter(
    @SerializedName("id") val id: String = "",
    @SerializedName("number") val number: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("pages") val pages: Int = 0,
    @SerializedName("url") val url: String = "",
)
