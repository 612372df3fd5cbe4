/*
 * Carries the premium offer for one country, read by Gson from JSON: its plans, its payment
 * methods, its feature lines and hints for phone input.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The defaults describe an international USD offer with empty lists, so a response with missing
 * keys still gives usable collections.
 */
data class PremiumPlansResponse(
    @SerializedName("country")        val country: String = "US",
    @SerializedName("country_name")   val countryName: String = "International",
    @SerializedName("flag")           val flag: String = "🌍",
    @SerializedName("currency")       val currency: String = "USD",
    @SerializedName("phone_prefix")   val phonePrefix: String = "",
    @SerializedName("phone_hint")     val phoneHint: String = "",
    @SerializedName("plans")          val plans: List<PremiumPlan> = emptyList(),
    @SerializedName("methods")        val methods: List<PaymentMethod> = emptyList(),
    @SerializedName("features")       val features: List<String> = emptyList()
)
