/*
 * Gson-mapped episode entry; any field absent from the JSON keeps its zero or empty-string
 * default.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class PdEpisode(
    @SerializedName("n")     val n: Int = 0,
    @SerializedName("title") val title: String? = "",
    @SerializedName("url")   val url: String? = ""
)
