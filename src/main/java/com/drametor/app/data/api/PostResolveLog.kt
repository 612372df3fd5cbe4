package com.drametor.app.data.api

import com.drametor.app.data.model.ResolveLogRequest

internal suspend fun MovieRepository.postResolveLogCall(stage: String, sid: String, errorCode: String, message: String) {
        // Only errorCode (64) and message (300) are truncated; stage and sid go at full
        // length.
        val body = ResolveLogRequest(
            stage = stage,
            sid = sid,
            code = errorCode.take(64),
            message = message.take(300),
            app = "1.0.4"
        )
        // The second node is only tried when the primary one fails.
        try {
            service.postResolveLog(body = body)
            return
        } catch (_: Exception) {}
        // Failures on both nodes are ignored, so this never throws to the caller.
        try { ApiClient.getServiceForNode(ApiClient.NODES[1]).postResolveLog(body = body) } catch (_: Exception) {}
    }
