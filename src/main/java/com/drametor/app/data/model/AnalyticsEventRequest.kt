/*
 * Gson-mapped request body for one analytics event, where only the event name must be given.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Omitted fields default to empty strings or an empty params map, and Gson still sends them.
 */
data class AnalyticsEventRequest(
    @SerializedName("event") val event: String,
    @SerializedName("screen") val screen: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("server") val server: String = "",
    @SerializedName("query") val query: String = "",
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("app_version") val appVersion: String = "",
    @SerializedName("params") val params: Map<String, String> = emptyMap(),
)
