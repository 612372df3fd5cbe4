/*
 * Gson-mapped detail record for one title, holding its metadata as strings plus a list of
 * SeasonItem entries.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin emits a no-argument constructor, so keys missing
 * from the JSON keep these defaults.
 */
data class MovieDetailResponse(
    @SerializedName("sid") val sid: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("subjectType") val subjectType: Int = 1,
    @SerializedName("year") val year: String = "",
    @SerializedName("rating") val rating: String = "",
    @SerializedName("duration") val duration: String = "",
    @SerializedName("country") val country: String = "",
    @SerializedName("genres") val genres: String = "",
    @SerializedName("desc") val desc: String = "",
    @SerializedName("poster") val poster: String = "",
    @SerializedName("seasons") val seasons: List<SeasonItem> = emptyList(),
)
