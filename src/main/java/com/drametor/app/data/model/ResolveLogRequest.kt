package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Log entry sent for a resolver stage.
 */
data class ResolveLogRequest(
    @SerializedName("stage") val stage: String = "",
    @SerializedName("sid") val sid: String = "",
    @SerializedName("code") val code: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("app") val app: String = ""
)
