/*
 * Reports whether a user and device hold premium, as read from JSON.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * If the keys are absent, ok and premium stay false and premiumUntil stays null.
 */
data class PremiumStatusResponse(
    @SerializedName("ok")            val ok: Boolean = false,
    @SerializedName("user_id")       val userId: Long = 0,
    @SerializedName("device_id")     val deviceId: String = "",
    @SerializedName("premium")       val premium: Boolean = false,
    @SerializedName("premium_until") val premiumUntil: String? = null
)
