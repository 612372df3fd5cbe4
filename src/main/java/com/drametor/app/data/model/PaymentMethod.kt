package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** A way to pay for a plan; ussdPush and usdtPay tell which prompt the checkout shows. */
data class PaymentMethod(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("label") val label: String = "",
    @SerializedName("icon") val icon: String = "",
    @SerializedName("badge") val badge: String = "",
    @SerializedName("ussd_push") val ussdPush: Boolean = false,
    @SerializedName("usdt_pay") val usdtPay: Boolean = false,
)
