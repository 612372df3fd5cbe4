/*
 * Request body serialized by Gson with the device_id key; only title is required, and the others
 * default to empty strings.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class MovieRequestPayload(
    @SerializedName("title") val title: String,
    @SerializedName("notes") val notes: String = "",
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("email") val email: String = "",
)
