/*
 * Describes one playable video quality: its resolution, its stream URLs, its size and its request
 * headers.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The resolution defaults to 720, and either URL may be null.
 */
data class Quality(
    @SerializedName("res")     val res: Int = 720,
    @SerializedName("direct")  val direct: String? = null,
    @SerializedName("proxied") val proxied: String? = null,
    @SerializedName("size")    val size: String? = null,
    @SerializedName("headers") val headers: Map<String, String> = emptyMap(),
    // True for entries taken from a parsed HLS playlist.
    @SerializedName("hls")     val hls: Boolean = false
)
