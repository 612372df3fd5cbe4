package com.drametor.app.player

import androidx.mediarouter.media.MediaRouter

/**
 * Une cible de cast exposée à l'app.
 */
data class CastTarget(
    val name: String,
    val routeInfo: MediaRouter.RouteInfo
)
