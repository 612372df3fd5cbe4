package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Whether the client is permitted to resolve, with an optional reason and detail.
 */
data class ResolvePermitResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("permit") val permit: Boolean = false,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("detail") val detail: String? = null
)
