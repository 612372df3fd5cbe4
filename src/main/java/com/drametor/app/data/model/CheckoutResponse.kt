package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Backend response to a checkout request. What the app does with it depends on [instruction].
 */
data class CheckoutResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("checkout_url") val checkoutUrl: String = "",
    @SerializedName("tx_ref") val txRef: String = "",
    @SerializedName("instruction") val instruction: String = "",
    @SerializedName("currency") val currency: String = "",
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("ussd_push") val ussdPush: Boolean = false,
    // USDT payment details: where to pay and the amount due.
    @SerializedName("usdt_pay") val usdtPay: Boolean = false,
    @SerializedName("pay_address") val payAddress: String = "",
    @SerializedName("pay_amount") val payAmount: Double = 0.0,
    @SerializedName("pay_memo") val payMemo: String = ""
)
