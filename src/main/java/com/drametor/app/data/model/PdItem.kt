package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

// ─── PD backend response models ──────────────────────────────────────────────
data class PdItem(
    @SerializedName("title")    val title: String? = "",
    @SerializedName("platform") val platform: String? = "",
    @SerializedName("thumb")    val thumb: String? = "",
    @SerializedName("url")      val url: String? = ""
)
