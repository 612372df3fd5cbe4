package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

// ─── Play ────────────────────────────────────────────────────────────────────
data class PlayResponse(
    @SerializedName("qualities")  val qualities: List<Quality> = emptyList(),
    @SerializedName("resolution") val resolution: Int = 720,
    @SerializedName("captions")   val captions: List<Caption> = emptyList(),
    @SerializedName("error")      val error: String? = null
)
