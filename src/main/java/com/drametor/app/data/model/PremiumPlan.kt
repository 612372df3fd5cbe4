/*
 * Describes one premium plan that Gson reads from snake_case JSON keys.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * When a key is absent, the plan falls back to a thirty-day, zero-priced plan with id 1mo.
 */
data class PremiumPlan(
    @SerializedName("id")            val id: String = "1mo",
    @SerializedName("label")         val label: String = "1 Month",
    @SerializedName("days")          val days: Int = 30,
    @SerializedName("price")         val price: Double = 0.0,
    @SerializedName("price_display") val priceDisplay: String = "",
    @SerializedName("tag")           val tag: String? = null
)
