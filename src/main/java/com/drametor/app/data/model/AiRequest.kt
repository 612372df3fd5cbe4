/*
 * Request body carrying one prompt string, which Gson writes under the key prompt.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class AiRequest(
    @SerializedName("prompt")
    val prompt: String
)
