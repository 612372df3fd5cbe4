/*
 * Wraps one optional notification with an ok flag that stays false when the key is absent.
 */
package com.drametor.app.data.model

import com.google.gson.annotations.SerializedName

data class AppNotificationResponse(
    @SerializedName("ok")
    val ok: Boolean = false,
    @SerializedName("notification")
    val notification: AppNotificationItem? = null
)
