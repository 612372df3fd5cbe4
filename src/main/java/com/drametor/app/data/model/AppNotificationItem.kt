/*
 * Gson-mapped notification entry; every string defaults to empty and ts to zero, so absent keys
 * keep those values instead of null.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class AppNotificationItem(
    @SerializedName("id")
    val id: String = "",
    @SerializedName("title")
    val title: String = "",
    @SerializedName("message")
    val message: String = "",
    @SerializedName("url")
    val url: String = "",
    @SerializedName("poster")
    val poster: String = "",
    @SerializedName("ts")
    val ts: Long = 0L
)
