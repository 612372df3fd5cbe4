package com.drametor.app.player

import androidx.mediarouter.media.MediaRouter

/**
 * A cast target offered to the app.
 */
data class CastTarget(
    val name: String,
    val routeInfo: MediaRouter.RouteInfo
)
