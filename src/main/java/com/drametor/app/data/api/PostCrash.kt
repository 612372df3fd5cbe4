/*
 * Sends a crash report, with the report capped at 8000 characters and device at 64, and swallows
 * every exception so no error reaches the caller.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.CrashReportRequest

internal suspend fun MovieRepository.postCrashCall(report: String, device: String) {
        val body = CrashReportRequest(
            report = report.take(8000),
            app = "1.0.4",
            device = device.take(64)
        )
        // The second node is only tried when the primary one fails.
        try {
            service.postCrash(body = body)
            // Returning here keeps a successful report from being sent again to the second node.
            return
        } catch (_: Exception) {}
        try { ApiClient.getServiceForNode(ApiClient.NODES[1]).postCrash(body = body) } catch (_: Exception) {}
    }
