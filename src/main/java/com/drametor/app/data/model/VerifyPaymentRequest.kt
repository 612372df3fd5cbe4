/*
 * Gson-serialized request body naming a payment by tx_ref, with optional user and device ids.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class VerifyPaymentRequest(
    @SerializedName("tx_ref")
    val tx_ref: String,
    @SerializedName("user_id")
    val user_id: Long = 0,
    @SerializedName("device_id")
    val device_id: String = "",
)
