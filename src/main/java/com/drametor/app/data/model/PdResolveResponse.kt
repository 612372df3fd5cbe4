/*
 * Gson-mapped resolve result: platform, episode number (default 1), file URL, and whether that URL
 * is an m3u8 playlist.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class PdResolveResponse(
    @SerializedName("platform") val platform: String = "",
    @SerializedName("ep")       val ep: Int = 1,
    @SerializedName("file_url") val fileUrl: String = "",
    @SerializedName("is_m3u8")  val isM3u8: Boolean = false
)
