/*
 * Gson model for one entry in LinkedDevicesResponse.devices. Every field has a default, so a
 * missing JSON key leaves an empty string or false.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class LinkedDeviceItem(
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("device_model") val deviceModel: String = "",
    @SerializedName("app_version") val appVersion: String = "",
    @SerializedName("last_active") val lastActive: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("is_vip_bound") val isVipBound: Boolean = false,
    @SerializedName("is_current") val isCurrent: Boolean = false,
)
