/*
 * Sends a device heartbeat, then saves the server's premium status locally as a VIP flag with an
 * expiry time.
 */
package com.drametor.app

import android.content.Context

import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.local.AppDataStore

/**
 * Enregistre l'appareil auprès du serveur et synchronise le statut VIP.
 */
suspend fun reportDeviceAndVip(appContext: Context, repo: MovieRepository) {
    // Any exception is swallowed, so a failed call leaves the stored VIP state as it was.
    try {
        val appStore = AppDataStore(appContext)
        val deviceId = appStore.getDeviceId()
        val session = GoogleAuth.load(appContext)
        repo.postDeviceHeartbeat(
            deviceId = deviceId,
            email = session.email.takeIf { it.isNotBlank() },
            userId = session.userId.takeIf { it != 0L }
        )
        repo.getPremiumStatus(session.userId).onSuccess { status ->
            if (status.premium) {
                // The expiry is 30 days from now: 30*24*3600 = 2,592,000 as Int, and the Long
                // 1000L makes the product 2,592,000,000 ms without overflow.
                appStore.setVip(true, System.currentTimeMillis() + 30 * 24 * 3600 * 1000L)
            } else {
                appStore.setVip(false, 0L)
            }
        }
    } catch (_: Exception) { }
}
