/*
 * Holds one playback server entry read from JSON by Gson, mapping keys such as short_name onto
 * Kotlin properties, with its nested quality and caption lists.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent keys give empty strings, false flags, empty lists and a
 * null note.
 */
data class PlayServer(
    @SerializedName("id")           val id: String = "",
    @SerializedName("name")         val name: String = "",
    @SerializedName("short_name")   val shortName: String = "",
    @SerializedName("provider")     val provider: String = "",
    @SerializedName("available")    val available: Boolean = false,
    @SerializedName("recommended")  val recommended: Boolean = false,
    @SerializedName("qualities")    val qualities: List<Quality> = emptyList(),
    @SerializedName("captions")     val captions: List<Caption> = emptyList(),
    @SerializedName("note")         val note: String? = null,
)
