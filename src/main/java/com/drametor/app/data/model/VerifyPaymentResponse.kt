package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Payment verification reply read by Gson: ok and active flags plus a message, defaulting to false
 * or empty.
 */
data class VerifyPaymentResponse(
    @SerializedName("ok")
    val ok: Boolean = false,
    @SerializedName("active")
    val active: Boolean = false,
    @SerializedName("message")
    val message: String = "",
)
