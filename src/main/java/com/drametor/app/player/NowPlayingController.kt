package com.drametor.app.player

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.core.app.NotificationCompat
import coil.Coil
import coil.request.ImageRequest
import com.drametor.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Shows a single "now playing" notification with a Play/Pause action.
 *
 *  - Toggle and dismiss are forwarded to [togglePlay] and [onDismiss].
 *  - posterUrl -> loaded with Coil and shown as large icon; ignored if it fails.
 *  - Only the key that last called [show] may update or cancel the notification.
 *  - POST_NOTIFICATIONS is requested at most once (Android 13+).
 */
object NowPlayingController {

    const val ACTION_TOGGLE = "com.drametor.app.NOW_PLAYING_TOGGLE"
    const val ACTION_DISMISS = "com.drametor.app.NOW_PLAYING_DISMISS"

    private const val CHANNEL_ID = "drametor_now_playing"
    private const val NOTIF_ID = 4721

    // Invoked by NowPlayingReceiver for the toggle and dismiss actions.
    var togglePlay: (() -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    // Key of the current owner; updates and cancels from other keys are ignored.
    @Volatile private var ownerKey: String? = null
    /**
     * cancel() takes no context, so it uses the one stored by the last post; before any post it
     * only clears the owner.
     */
    @Volatile private var lastContext: Context? = null
    // Counts show() calls, so a late poster repost cannot bring back an older state.
    @Volatile private var shown = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Requests POST_NOTIFICATIONS once on Android 13+ if it isn't granted yet.
     */
    @Volatile private var permissionAsked = false
    fun ensurePermission(activity: Activity?) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            if (activity == null || permissionAsked) return
            // Set before the permission check, so a throwing check or a denied request still
            // counts as the one attempt for this process.
            permissionAsked = true
            val granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4713)
            }
        } catch (e: Exception) { /* a failed request must not block playback */ }
    }

    /** Shows or replaces the notification and makes [key] its owner. */
    fun show(
        context: Context,
        key: String,
        title: String,
        subtitle: String,
        playing: Boolean,
        posterUrl: String?,
    ) {
        // Must be set before posting, because post() drops calls from any key that isn't the
        // owner.
        ownerKey = key
        val call = ++shown
        val appCtx = context.applicationContext
        // Post at once without art, then repost once the poster has loaded.
        post(appCtx, key, title, subtitle, playing, artBitmap = null)
        if (!posterUrl.isNullOrBlank()) {
            scope.launch {
                try {
                    val loader = Coil.imageLoader(appCtx)
                    val req = ImageRequest.Builder(appCtx).data(posterUrl)
                        .size(256).allowHardware(false).build()
                    val bmp = (loader.execute(req).drawable as? BitmapDrawable)?.bitmap
                    // Repost only with a bitmap, while the same key still owns the notification
                    // and no later show() has replaced it.
                    if (bmp != null && ownerKey == key && shown == call) {
                        post(appCtx, key, title, subtitle, playing, bmp)
                    }
                } catch (e: Exception) { /* the notification stays without art */ }
            }
        }
    }

    /** Removes the notification only if [key] still owns it. */
    fun cancel(key: String) {
        if (ownerKey != key) return
        // Clearing the owner also drops a poster repost that is still loading.
        ownerKey = null
        runCatching {
            // This return leaves cancel() entirely, so nothing is cancelled without a stored
            // context.
            val nm = appNm(lastContext) ?: return
            nm.cancel(NOTIF_ID)
        }
    }

    private fun appNm(ctx: Context?): NotificationManager? {
        if (ctx == null) return null
        return runCatching { ctx.getSystemService(NotificationManager::class.java) }.getOrNull()
    }

    private fun post(
        appCtx: Context, key: String, title: String, subtitle: String,
        playing: Boolean, artBitmap: Bitmap?,
    ) {
        // Ignore updates from a key that no longer owns the notification
        if (ownerKey != key) return
        lastContext = appCtx
        runCatching {
            val nm = appNm(appCtx) ?: return
            // An existing channel is kept, so a later change to its name or importance won't reach
            // devices that already have it.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Now playing", NotificationManager.IMPORTANCE_LOW).apply {
                        setShowBadge(false)
                    },
                )
            }
            // Distinct request codes 0, 1 and 2 keep the three PendingIntents from replacing each
            // other; FLAG_IMMUTABLE is required on Android 12+.
            val openIntent = PendingIntent.getActivity(
                appCtx, 0,
                Intent(appCtx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val toggleIntent = PendingIntent.getBroadcast(
                appCtx, 1,
                Intent(appCtx, NowPlayingReceiver::class.java).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val dismissIntent = PendingIntent.getBroadcast(
                appCtx, 2,
                Intent(appCtx, NowPlayingReceiver::class.java).setAction(ACTION_DISMISS),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Ongoing only while playing: a paused notification can be swiped away, which fires
            // the delete intent and so onDismiss.
            val builder = NotificationCompat.Builder(appCtx, CHANNEL_ID)
                .setContentTitle(title.ifBlank { "DrameTor" })
                .setContentText(subtitle.ifBlank { if (playing) "Playing" else "Paused" })
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(artBitmap)
                .setContentIntent(openIntent)
                .setDeleteIntent(dismissIntent)
                .addAction(
                    if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (playing) "Pause" else "Play", toggleIntent,
                )
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
            // The fixed id makes every post, including the art repost, replace the same
            // notification; setOnlyAlertOnce keeps reposts silent.
            nm.notify(NOTIF_ID, builder.build())
        }
        // Failures are ignored so the notification never crashes playback
    }
}
