package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** Subtitle track. */
data class Caption(
    @SerializedName("lan") val lan: String = "",
    @SerializedName("lang") val lang: String = "",
    @SerializedName("url") val url: String = ""
)
