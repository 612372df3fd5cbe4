package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Crash report request body.
 */
data class CrashReportRequest(
    @SerializedName("report") val report: String = "",
    @SerializedName("app") val app: String = "",
    @SerializedName("device") val device: String = ""
)
