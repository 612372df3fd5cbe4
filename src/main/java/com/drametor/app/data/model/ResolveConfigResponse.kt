package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Returns resolver configuration (all fields optional with defaults).
 */
data class ResolveConfigResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("base_api") val baseApi: String = "",
    @SerializedName("auth_path") val authPath: String = "",
    @SerializedName("auth_query") val authQuery: Map<String, String> = emptyMap(),
    @SerializedName("download_path") val downloadPath: String = "",
    @SerializedName("user_agent") val userAgent: String = "",
    @SerializedName("client_info") val clientInfo: String = "",
    @SerializedName("origin") val origin: String = "",
    @SerializedName("referer") val referer: String = ""
)
