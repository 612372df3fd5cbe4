package com.drametor.app.notification

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import coil.Coil
import coil.request.ImageRequest
import com.drametor.app.MainActivity
import com.drametor.app.R
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.AppNotificationItem
import com.drametor.app.data.model.MovieItem
import com.drametor.app.watchRoute
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Daily movie push notification helper.
 *
 *  - Schedules an [AlarmManager.setAndAllowWhileIdle] alarm for 13:30 local
 *    time that is delivered to [DailyMovieReceiver].
 *  - Picks a movie from the discover feed that differs from the last one
 *    notified about, downloads its poster, and posts a notification on the
 *    "drametor_daily_updates" channel.
 *  - The notification's content intent deep-links to the movie's watch page.
 */
object DailyMovieNotification {

    const val CHANNEL_ID = "drametor_daily_updates"
    const val NOTIF_ID = 5821
    const val ACTION_DAILY_CHECK = "com.drametor.app.DAILY_MOVIE_CHECK"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Creates the channel, schedules the daily alarm and runs a first check
     * after a short delay. Every failure is swallowed.
     */
    fun init(context: Context) {
        createChannel(context)
        scheduleDailyAlarm(context)
        scope.launch {
            try {
                // The first check runs on IO 4 s after init returns and never blocks the caller.
                delay(4000L)
                checkAndPostDailyUpdate(context)
            } catch (_: Exception) { /* never crash on startup */ }
        }
    }

    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below Android O there are no channels, so nothing is created.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID,
                    "Daily Cinema Updates",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Daily updates about fresh movies, trending releases, and new episodes"
                    setShowBadge(true)
                }
                nm.createNotificationChannel(ch)
            }
        }
    }

    fun scheduleDailyAlarm(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

            val intent = Intent(context, DailyMovieReceiver::class.java).apply {
                action = ACTION_DAILY_CHECK
            }
            // A fixed request code with the same intent yields the same PendingIntent, so calling
            // this again replaces the pending alarm instead of adding a second one.
            val pi = PendingIntent.getBroadcast(
                context,
                NOTIF_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val now = Calendar.getInstance()
            val target = Calendar.getInstance().apply {
                // From 13:00 onward the target moves to tomorrow, so 09:00 targets today at 13:30
                // and 15:00 targets tomorrow at 13:30.
                if (now.get(Calendar.HOUR_OF_DAY) >= 13) {
                    add(Calendar.DAY_OF_YEAR, 1)
                }
                set(Calendar.HOUR_OF_DAY, 13)
                set(Calendar.MINUTE, 30)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            // setAndAllowWhileIdle = no special permission needed; the OS
            // may dispatch the alarm slightly later in doze.
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                target.timeInMillis,
                pi
            )
        } catch (_: Exception) { /* never crash — alarm scheduling is non-critical */ }
    }

    /**
     * Logic:
     *  1. If daily notifications are disabled by the user, do nothing.
     *  2. Fetch the live notification config from the backend. If a custom
     *     announcement is published we fire that notification instead of a
     *     daily movie pick, and we only show it once per notification id.
     *  3. Otherwise fetch the home feed and post a daily-movie
     *     notification — but only if today's slot hasn't already been used.
     */
    suspend fun checkAndPostDailyUpdate(context: Context) {
        val store = AppDataStore(context)
        // Turning this off disables custom announcements as well as the daily pick.
        if (!store.isDailyNotificationEnabled()) return

        val repo = MovieRepository()

        // ─── Check for a custom admin announcement first ──────────────
        try {
            // A failed request becomes null and is treated as no announcement.
            val cfg = repo.getAppNotification().getOrNull()
            val remote = cfg?.notification
            // A blank id is never shown, because it could not be recorded as seen.
            if (remote != null && remote.id.isNotBlank() &&
                remote.id != store.lastSeenCustomNotifId()
            ) {
                postCustomAnnouncement(context, remote, store)
                // The daily date is not touched here, so a later run the same day can still post
                // the movie pick.
                return // Announcement posted; skip the daily movie.
            }
        } catch (_: Exception) { /* fall through to default daily movie */ }

        // ─── Default daily-movie flow ─────────────────────────────────
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The key is the device-local calendar day. Locale.US keeps the digits ASCII so the stored
        // string always compares equal.
        if (store.lastDailyNotificationDate() == today) return

        val resp = repo.getDiscover(0).getOrNull() ?: return
        val pool = buildList {
            addAll(resp.trending)
            addAll(resp.hot)
            addAll(resp.featured)
            addAll(resp.series)
        }.filter { it.title.isNotBlank() && it.sid.isNotBlank() }

        if (pool.isEmpty()) return

        // Never repeat the previous movie's pick.
        val lastSid = store.lastNotifiedSid()
        // The first item in trending, hot, featured, series order that differs from the last sid
        // wins. If every item has that sid, such as a one-item pool, it is repeated anyway.
        val pick = pool.firstOrNull { it.sid != lastSid } ?: pool.first()

        if (pick.poster.isBlank()) {
            postNotification(context, pick, bitmap = null, todayKey = today, appDataStore = store)
            return
        }

        val bitmap: Bitmap? = try {
            val req = ImageRequest.Builder(context)
                .data(pick.poster)
                .allowHardware(false)
                .build()
            val res = Coil.imageLoader(context).execute(req)
            (res.drawable as? BitmapDrawable)?.bitmap
        } catch (_: Exception) {
            null
        }

        postNotification(context, pick, bitmap, todayKey = today, appDataStore = store)
    }

    private fun postNotification(
        context: Context,
        movie: MovieItem,
        bitmap: Bitmap?,
        todayKey: String,
        appDataStore: AppDataStore
    ) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // Creating the channel again here lets posting work even when init has not run in this
            // process. It is a no-op if the channel exists.
            createChannel(context)

            val absoluteUrl = "https://app.example/${watchRoute(movie)}"
            val openIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(absoluteUrl)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The request code follows the sid, so different movies usually get distinct
            // PendingIntents. The same sid updates the existing one.
            val contentIntent = PendingIntent.getActivity(
                context,
                movie.sid.hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val ratingPart = if (!movie.rating.isNullOrBlank()) "★ ${movie.rating} • " else ""
            val yearPart = if (!movie.year.isNullOrBlank()) "${movie.year} • " else ""
            // Rating "8.1" and year "2023" give "★ 8.1 • 2023 • Streaming Full HD on DrameTor".
            // With both blank, only the fixed tail remains.
            val contentText = "$ratingPart$yearPart" + "Streaming Full HD on DrameTor"

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("🎬 Fresh on DrameTor: ${movie.title}")
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle("🎬 Fresh on DrameTor: ${movie.title}")
                        .setSummaryText(contentText)
                )
            }

            builder.addAction(
                android.R.drawable.ic_media_play,
                "▶ Watch Now",
                contentIntent
            )

            // Both the daily pick and custom announcements use NOTIF_ID, so each replaces the
            // other in the shade.
            nm.notify(NOTIF_ID, builder.build())
            // Today's date and the sid are stored only after notify succeeds, so a failure earlier
            // leaves today's slot open for a later run.
            appDataStore.setLastDailyNotificationDate(todayKey)
            appDataStore.setLastNotifiedSid(movie.sid)
        } catch (_: Exception) { /* never crash */ }
    }

    /**
     * Post a custom admin-issued announcement.
     * The image is loaded from `notification.poster`; the URL determines
     * where the user lands when they tap the card.
     */
    private suspend fun postCustomAnnouncement(
        context: Context,
        notif: AppNotificationItem,
        appDataStore: AppDataStore
    ) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            createChannel(context)

            // A null or blank url falls back to the site root.
            val targetUrl = notif.url?.takeIf { it.isNotBlank() }
                ?: "https://app.example"
            val openIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse(targetUrl)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val contentIntent = PendingIntent.getActivity(
                context,
                notif.id.hashCode(),
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val bitmap: Bitmap? = if (notif.poster.isNotBlank()) {
                try {
                    val req = ImageRequest.Builder(context)
                        .data(notif.poster)
                        .allowHardware(false)
                        .build()
                    (Coil.imageLoader(context).execute(req).drawable as? BitmapDrawable)?.bitmap
                } catch (_: Exception) { null }
            } else null

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notif.title)
                .setContentText(notif.message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_PROMO)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle(notif.title)
                        .setSummaryText(notif.message)
                )
            }

            builder.addAction(
                android.R.drawable.ic_media_play,
                "▶ Open Now",
                contentIntent
            )

            nm.notify(NOTIF_ID, builder.build())
            // The id is marked seen only after notify, so a failed post is retried on the next
            // run.
            appDataStore.setLastSeenCustomNotifId(notif.id)
        } catch (_: Exception) { /* never crash */ }
    }
}
