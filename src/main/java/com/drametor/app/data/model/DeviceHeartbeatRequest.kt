package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Device heartbeat request body. [user_id] is optional and null when not known.
 */
data class DeviceHeartbeatRequest(
    @SerializedName("device_id") val device_id: String,
    @SerializedName("device_model") val device_model: String,
    @SerializedName("sdk") val sdk: Int,
    @SerializedName("app_version") val app_version: String,
    @SerializedName("build") val build: Int,
    @SerializedName("email") val email: String = "",
    @SerializedName("user_id") val user_id: Long? = null
)
