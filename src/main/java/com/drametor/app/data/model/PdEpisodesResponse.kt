/*
 * Gson-mapped episode listing that pairs a total count with PdEpisode entries.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class PdEpisodesResponse(
    @SerializedName("total")    val total: Int = 0,
    @SerializedName("episodes") val episodes: List<PdEpisode> = emptyList()
)
