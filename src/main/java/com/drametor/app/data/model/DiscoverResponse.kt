/*
 * Holds one discover payload as separately named lists of MovieItem, each filled by Gson from the
 * JSON key of the same spelling. Every list defaults to empty, and because all parameters have
 * defaults Kotlin gives the class a no-argument constructor, so a key absent from the JSON leaves
 * its list empty.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class DiscoverResponse(
    @SerializedName("featured")    val featured: List<MovieItem> = emptyList(),
    @SerializedName("trending")    val trending: List<MovieItem> = emptyList(),
    @SerializedName("hot")         val hot: List<MovieItem> = emptyList(),
    @SerializedName("recommended") val recommended: List<MovieItem> = emptyList(),
    @SerializedName("series")      val series: List<MovieItem> = emptyList(),
    @SerializedName("action")      val action: List<MovieItem> = emptyList(),
    @SerializedName("comedy")      val comedy: List<MovieItem> = emptyList(),
    @SerializedName("romance")     val romance: List<MovieItem> = emptyList(),
    @SerializedName("horror")      val horror: List<MovieItem> = emptyList(),
    @SerializedName("scifi")       val scifi: List<MovieItem> = emptyList(),
    @SerializedName("anime")       val anime: List<MovieItem> = emptyList(),
    @SerializedName("comingSoon")  val comingSoon: List<MovieItem> = emptyList(),
    @SerializedName("korean")      val korean: List<MovieItem> = emptyList(),
    @SerializedName("chinese")     val chinese: List<MovieItem> = emptyList(),
    @SerializedName("hollywood")   val hollywood: List<MovieItem> = emptyList(),
    @SerializedName("thriller")    val thriller: List<MovieItem> = emptyList(),
    @SerializedName("adult")       val adult: List<MovieItem> = emptyList(),
    @SerializedName("hentai")      val hentai: List<MovieItem> = emptyList(),
    @SerializedName("movies")      val movies: List<MovieItem> = emptyList(),
    @SerializedName("ugandawood")  val ugandawood: List<MovieItem> = emptyList(),
    // Unlabeled section
    @SerializedName("items")       val items: List<MovieItem> = emptyList()
)
