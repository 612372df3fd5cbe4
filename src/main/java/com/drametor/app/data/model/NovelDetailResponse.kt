/*
 * Holds a novel's detail as parsed by Gson, which also accepts the cover, description and tags
 * fields under alternate JSON keys. The read-only aliases below return those same values, so
 * screens can use either name.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** A novel with its chapters. desc, genres, coverUrl, posterUrl and thumbnail are the names the screens read. */
data class NovelDetailResponse(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName(value = "cover", alternate = ["coverUrl", "posterUrl", "thumbnail"]) val cover: String = "",
    @SerializedName(value = "description", alternate = ["desc"]) val description: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("year") val year: String = "",
    @SerializedName(value = "tags", alternate = ["genres"]) val tags: List<String> = emptyList(),
    @SerializedName("chapters") val chapters: List<NovelChapter> = emptyList(),
    @SerializedName("url") val url: String = "",
) {
    /**
     * These are getters without backing fields, so Gson neither reads nor writes them.
     */
    val desc: String get() = description
    val genres: List<String> get() = tags
    val coverUrl: String get() = cover
    val posterUrl: String get() = cover
    val thumbnail: String get() = cover
}
