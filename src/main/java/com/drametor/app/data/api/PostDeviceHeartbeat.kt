package com.drametor.app.data.api

import android.os.Build
import com.drametor.app.data.model.DeviceHeartbeatRequest

internal suspend fun MovieRepository.postDeviceHeartbeatCall(deviceId: String, email: String?, userId: Long?) {
        // A null email is sent as an empty string, but a null userId stays null.
        val body = DeviceHeartbeatRequest(
            device_id    = deviceId,
            device_model = "${Build.MANUFACTURER} ${Build.MODEL}",
            sdk          = Build.VERSION.SDK_INT,
            app_version  = "1.0.4",
            build        = 76,
            email        = email ?: "",
            user_id      = userId
        )
        // The second node is only tried when the primary one fails.
        try {
            service.postDeviceHeartbeat(body = body)
            return
        } catch (_: Exception) { }
        // Errors on both nodes are swallowed, so a missed heartbeat never reaches the caller.
        try { ApiClient.getServiceForNode(ApiClient.NODES[1]).postDeviceHeartbeat(body = body) } catch (_: Exception) { }
    }
