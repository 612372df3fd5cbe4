package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** Request body for a checkout. */
data class CheckoutRequest(
    @SerializedName("plan_id")   val plan_id: String,
    @SerializedName("method")    val method: String,
    @SerializedName("country")   val country: String,
    @SerializedName("user_id")   val user_id: Long   = 0,
    @SerializedName("phone")     val phone: String   = "",
    @SerializedName("device_id") val device_id: String = ""
)
