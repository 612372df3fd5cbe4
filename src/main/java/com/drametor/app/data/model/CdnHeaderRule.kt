/*
 * Gson model that pairs a host_match string with a map of header names to values, both defaulting
 * to empty.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class CdnHeaderRule(
    @SerializedName("host_match") val hostMatch: String = "",
    @SerializedName("headers") val headers: Map<String, String> = emptyMap(),
)
