/*
 * Gson model for a reply that carries only an ok flag, which defaults to false.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class BasicOkResponse(
    @SerializedName("ok") val ok: Boolean = false,
)

/** The replies of the POST endpoints: the same ok-only shape. */
typealias OkResponse = BasicOkResponse
