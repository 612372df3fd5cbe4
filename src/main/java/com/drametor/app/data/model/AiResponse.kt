/*
 * Gson-mapped reply whose text defaults to empty, alongside a nullable error field.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class AiResponse(
    @SerializedName("text")
    val text: String = "",
    @SerializedName("error")
    val error: String? = null
)
