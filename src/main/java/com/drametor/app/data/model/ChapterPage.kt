package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** Single page of a chapter, with a primary and a fallback source. */
data class ChapterPage(
    @SerializedName("primary") val primary: String = "",
    @SerializedName("fallback") val fallback: String = ""
)
