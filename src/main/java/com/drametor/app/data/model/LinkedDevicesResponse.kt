/*
 * Gson model of the linked-devices reply, holding the device cap, the bound and current device
 * ids, and the device entries.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class LinkedDevicesResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("max_devices") val maxDevices: Int = 1,
    @SerializedName("bound_device_id") val boundDeviceId: String = "",
    @SerializedName("current_device_id") val currentDeviceId: String = "",
    @SerializedName("devices") val devices: List<LinkedDeviceItem> = emptyList(),
)
