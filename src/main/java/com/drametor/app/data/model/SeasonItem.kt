package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** Season number and its highest episode number. */
data class SeasonItem(
    @SerializedName("n") val n: Int = 1,
    @SerializedName("maxEp") val maxEp: Int = 1
)
