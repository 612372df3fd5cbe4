/*
 * Gson-mapped saved entry with empty-string defaults and a timestamp.
 */
package com.drametor.app.data.local

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-arg constructor exists and Gson leaves a missing addedAt
 * key at the construction time.
 */
data class SavedMovie(
    @SerializedName("sid")
    val sid: String = "",
    @SerializedName("dp")
    val dp: String = "",
    @SerializedName("title")
    val title: String = "",
    @SerializedName("poster")
    val poster: String = "",
    @SerializedName("year")
    val year: String = "",
    @SerializedName("rating")
    val rating: String = "",
    @SerializedName("addedAt")
    val addedAt: Long = System.currentTimeMillis()
)
