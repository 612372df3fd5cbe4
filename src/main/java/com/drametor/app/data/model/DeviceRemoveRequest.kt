/*
 * Gson request body that names, by its device_id, the device to remove.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class DeviceRemoveRequest(
    @SerializedName("device_id") val deviceId: String,
)
