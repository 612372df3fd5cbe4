/*
 * Holds one watch-history record that AppDataStore stores as JSON, with position and duration in
 * milliseconds and a derived watched fraction.
 */
package com.drametor.app.data.local

import com.google.gson.annotations.SerializedName

data class HistoryItem(
    @SerializedName("sid") val sid: String = "",
    @SerializedName("dp") val dp: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("poster") val poster: String = "",
    @SerializedName("se") val se: String? = null,
    @SerializedName("ep") val ep: String? = null,
    @SerializedName("positionMs") val positionMs: Long = 0L,
    @SerializedName("durationMs") val durationMs: Long = 0L,
    @SerializedName("updatedAt") val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * For example, 30000 of 120000 ms gives 0.25. A position past the end clamps to 1, and a zero
     * or negative duration gives 0 instead of dividing.
     */
    val progressPct: Float get() {
        if (durationMs <= 0) return 0f
        return (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    }
}
