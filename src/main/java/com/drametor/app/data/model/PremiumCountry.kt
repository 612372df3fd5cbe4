package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

// ─── Country ─────────────────────────────────────────────────────────────────
data class PremiumCountry(
    @SerializedName("code")         val code: String = "",
    @SerializedName("name")         val name: String = "",
    @SerializedName("flag")         val flag: String = "",
    @SerializedName("currency")     val currency: String = "",
    @SerializedName("phone_prefix") val phonePrefix: String = "",
    @SerializedName("phone_hint")   val phoneHint: String = ""
)
