package com.drametor.app.player

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * App-wide Google Cast handling, kept apart here so it cannot affect the player.
 *
 * ⚠️ Cast calls can throw when Google Play Services is missing
 * or too old, so everything is wrapped in try/catch.
 */
object CastController {

    private var castContext: CastContext? = null
    private var castPlayer: CastPlayer? = null
    private var initAttempted = false
    private var mediaRouter: MediaRouter? = null
    // The video picked for a device whose session is still starting, with its start position.
    private var pendingItem: Pair<MediaItem, Long>? = null

    var isCasting: Boolean by mutableStateOf(false)
        internal set
    var deviceName: String? by mutableStateOf<String?>(null)
        internal set
    var devices: List<CastTarget> by mutableStateOf<List<CastTarget>>(emptyList())
        private set
    var positionMs: Long by mutableStateOf(0L)
        private set
    var durationMs: Long by mutableStateOf(0L)
        private set

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            isCasting = true
            deviceName = session.castDevice?.friendlyName
        }
        override fun onSessionEnded(session: CastSession, error: Int) {
            isCasting = false
            deviceName = null
            positionMs = 0L
            durationMs = 0L
        }
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            isCasting = true
            deviceName = session.castDevice?.friendlyName
        }
        // A suspension clears the device but keeps position and duration, unlike onSessionEnded.
        override fun onSessionSuspended(session: CastSession, reason: Int) {
            isCasting = false
            deviceName = null
        }
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            isCasting = false
            pendingItem = null
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            isCasting = false
        }
        override fun onSessionEnding(session: CastSession) {
            isCasting = false
            deviceName = null
        }
        override fun onSessionResuming(session: CastSession, sessionId: String) {
            isCasting = true
            deviceName = session.castDevice?.friendlyName
        }
        // Casting is reported as soon as a session starts, before the device name is known.
        override fun onSessionStarting(session: CastSession) {
            isCasting = true
        }
    }

    /** Updates the device list as soon as a route appears, disappears or changes. */
    private val routeCallback = object : MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
            refreshDevices()
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
            refreshDevices()
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            refreshDevices()
        }
    }

    /**
     * Initialises Cast once. Returns the [CastPlayer], or null if Cast
     * is not available on the device.
     */
    fun init(context: Context): CastPlayer? {
        // Only one attempt is ever made: if it failed, later calls keep returning null, so
        // isAvailable stays false without retrying.
        if (initAttempted) return castPlayer
        initAttempted = true
        return runCatching {
            // The application context is used so this singleton never holds on to an Activity.
            val cast = CastContext.getSharedInstance(context.applicationContext)
            castContext = cast
            cast.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
            val router = MediaRouter.getInstance(context.applicationContext)
            mediaRouter = router
            // Route discovery failures are caught separately so the CastPlayer is still created
            // without a device list.
            runCatching {
                cast.mergedSelector?.let {
                    router.addCallback(it, routeCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
                }
            }
            CastPlayer(cast).apply {
                setSessionAvailabilityListener(object : SessionAvailabilityListener {
                    override fun onCastSessionAvailable() {
                        isCasting = true
                        pendingItem?.let { (item, startMs) ->
                            pendingItem = null
                            runCatching { setMediaItem(item, startMs); prepare(); play() }
                        }
                    }

                    override fun onCastSessionUnavailable() {
                        isCasting = false
                        deviceName = null
                    }
                })
            }.also { castPlayer = it }
        }.getOrNull()
    }

    fun player(): CastPlayer? = castPlayer

    fun isAvailable(context: Context): Boolean = init(context) != null

    /**
     * Rebuilds the list of visible Cast devices (Bluetooth routes left out).
     */
    fun refreshDevices() {
        // Does nothing until init has succeeded, so callbacks arriving early are ignored.
        val router = mediaRouter ?: return
        val selector = try {
            castContext?.mergedSelector
        } catch (e: Throwable) {
            null
        } ?: return
        try {
            devices = router.routes
                .filter { it.matchesSelector(selector) }
                .filter { !it.isBluetooth }
                .map { route ->
                    val name = try {
                        route.name
                    } catch (e: Throwable) {
                        null
                    }
                    // A missing or blank route name falls back to "TV" so the list never shows an
                    // empty label.
                    CastTarget(if (name.isNullOrBlank()) "TV" else name, route)
                }
        } catch (e: Throwable) {
            // On any failure the list is cleared rather than left with stale routes.
            devices = emptyList()
        }
    }

    /**
     * Selects the [device], then sends the video [url] to it.
     */
    fun connectAndSend(device: CastTarget, url: String, title: String, posterUrl: String?, startMs: Long = 0L) {
        val router = mediaRouter ?: return
        val p = castPlayer ?: return
        runCatching {
            // The route is selected before the media item is set, so playback goes to the chosen
            // device. Selecting is asynchronous: until its session is available the item waits.
            router.selectRoute(device.routeInfo)
            val builder = MediaMetadata.Builder()
                .setTitle(if (title.isBlank()) "DrameTor" else title)
            if (!posterUrl.isNullOrBlank()) {
                builder.setArtworkUri(Uri.parse(posterUrl))
            }
            val metadata = builder.build()
            val item = MediaItem.Builder().setUri(Uri.parse(url)).setMediaMetadata(metadata).build()
            if (!p.isCastSessionAvailable) {
                pendingItem = item to startMs
                return@runCatching
            }
            pendingItem = null
            p.setMediaItem(item, startMs)
            p.prepare()
            p.play()
            // With a session already there, the flag is set right away instead of waiting for the
            // session callbacks.
            isCasting = true
        }
    }

    /**
     * Toggles play / pause of the current media (Cast remote control).
     */
    fun togglePlay() {
        try {
            val p = castPlayer ?: return
            if (p.isPlaying) p.pause() else p.play()
        } catch (e: Exception) {
        }
    }

    /**
     * Moves the media position forward / back by [deltaMs] (scrub jump).
     */
    fun seekBy(deltaMs: Long) {
        try {
            val p = castPlayer ?: return
            val total = p.duration
            // With an unknown duration (zero or negative) only the lower bound applies: at 5000 ms
            // a -10000 ms jump lands on 0.
            p.seekTo((p.currentPosition + deltaMs).coerceIn(0L, if (total <= 0L) Long.MAX_VALUE else total))
        } catch (e: Exception) {
        }
    }

    /** Reads the cast media's position and duration again to keep the UI in sync. */
    fun refreshProgress() {
        try {
            val p = castPlayer ?: return
            // Skipped when not casting so the zeros set at session end are not overwritten.
            if (!isCasting) return
            positionMs = p.currentPosition
            val total = p.duration
            // An unknown duration keeps the last known total instead of resetting it to zero.
            if (total > 0L) durationMs = total
        } catch (e: Exception) {
        }
    }

    /** Stops the media, leaves the Cast route and resets the state. */
    fun stopCasting() {
        // Each step has its own try so a failed stop still unselects the route and the state is
        // always reset.
        try {
            castPlayer?.stop()
        } catch (e: Exception) {
        }
        try {
            mediaRouter?.unselect(MediaRouter.UNSELECT_REASON_STOPPED)
        } catch (e: Exception) {
        }
        isCasting = false
        deviceName = null
        positionMs = 0L
        durationMs = 0L
    }
}
