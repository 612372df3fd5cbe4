package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

/** Latest app version as reported by the server. */
data class AppVersionResponse(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("apk_url") val apkUrl: String = "",
    @SerializedName("notes") val notes: String = "",
    /** Builds below this code are forced to update. */
    @SerializedName("force_min_code") val forceMinCode: Int = 0
)
