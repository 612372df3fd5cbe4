/*
 * Gson-mapped summary of one listing entry whose short keys also accept longer spellings, so one
 * class can read payloads that name the same field differently.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * On reading, Gson fills a field from its primary name or any alternate, and if several appear the
 * last one read wins; writing uses only the primary name. Example:
 * {"name":"Dune","imdbRate":"8.1"} sets title to Dune and rating to 8.1.
 */
data class MovieItem(
    @SerializedName("sid")
    val sid: String = "",
    @SerializedName(value = "dp", alternate = ["detailPath"])
    val dp: String = "",
    @SerializedName(value = "t", alternate = ["title", "name"])
    val title: String = "",
    @SerializedName(value = "y", alternate = ["year", "releaseDate"])
    val year: String = "",
    @SerializedName(value = "r", alternate = ["rating", "imdbRate", "imdbRatingValue"])
    val rating: String = "",
    @SerializedName(value = "p", alternate = ["cover", "poster", "thumb"])
    val poster: String = "",
    @SerializedName("type")    val type: Int = 1,
    @SerializedName("genre")   val genre: String = "",
    @SerializedName("country") val country: String = "",
    @SerializedName("vj")      val vj: String = "",
    @SerializedName("desc")    val desc: String = "",
    @SerializedName("videoUrl") val videoUrl: String = "",
    @SerializedName("platform") val platform: String = "",
    @SerializedName("url")     val url: String = "",
    @SerializedName("g")       val genreTags: List<String>? = null,
    @SerializedName("totalEpisodes")
    val totalEpisodes: Int = 0,
    @SerializedName("provider")
    val provider: String = "",
    @SerializedName("provider_label")
    val providerLabel: String = "",
)
