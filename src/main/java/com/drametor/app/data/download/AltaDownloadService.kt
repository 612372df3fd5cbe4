/*
 * Keeps offline downloads running as a foreground service. Each start command sets up
 * DownloadCenter, posts the ongoing progress notification and starts a ticker on the main thread.
 * While any entry is downloading or queued, the ticker reads DownloadCenter.entries about once a
 * second, rewrites that one notification and posts a separate notification for each entry that
 * newly reaches DONE. With nothing active it waits 1.2 s, then stops the service if
 * DownloadCenter.hasWork() is still false. The announced set and seeded flag live only as long as
 * one instance, so a new instance re-seeds from whatever is already finished.
 */
package com.drametor.app.data.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.drametor.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service + low-frequency UI ticker.
 */
class AltaDownloadService : Service() {

    /**
     * Main dispatcher, so the ticker reads and writes announced and seeded on one thread without
     * locking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ticker: Job? = null

    /**
     * Started-only service: binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // The ticker ends with the service; a new start command starts a new instance and ticker.
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * init must come first, because refresh and kick return early until DownloadCenter has a
     * context. START_STICKY asks the system to recreate the service after it is killed, which runs
     * this again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DownloadCenter.init(applicationContext)
        startForegroundCompat(buildNotification("Starting…", 0, true))
        DownloadCenter.refresh()
        DownloadCenter.kick()
        // Does nothing while a ticker is still active, so repeated start commands never run two
        // loops.
        startTicker()
        return START_STICKY
    }

    // Tracks the ids whose completion we've already announced, so each "downloaded"
    // notification fires exactly once. Seeded on the first tick so files that were
    // already complete before this run don't trigger a flood of notifications.
    private val announced = HashSet<String>()
    private var seeded = false

    private fun startTicker() {
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (true) {
                // Ends the loop once onDestroy has cancelled the scope, skipping the stopSelf
                // lines below.
                if (!isActive) return@launch
                val list = DownloadCenter.entries.value
                val done = list.filter { it.state == OfflineEntry.State.DONE }

                if (!seeded) {
                    done.forEach { announced.add(DownloadCenter.idFor(it.meta.sid, it.meta.se, it.meta.ep)) }
                    seeded = true
                } else {
                    for (d in done) {
                        val id = DownloadCenter.idFor(d.meta.sid, d.meta.se, d.meta.ep)
                        if (announced.add(id)) notifyDone(d)   // add() returns true only the first time
                    }
                }

                // QUEUED counts as active, so the service stays up while jobs wait for their turn.
                val active = list.count { it.state == OfflineEntry.State.DOWNLOADING || it.state == OfflineEntry.State.QUEUED }
                if (active > 0) {
                    // Prefers a running entry over a queued one; with [A queued, B downloading at
                    // 40%] the text reads "B's title · 40%".
                    val cur = list.firstOrNull { it.state == OfflineEntry.State.DOWNLOADING }
                        ?: list.firstOrNull { it.state == OfflineEntry.State.QUEUED }
                    val pct = cur?.percent ?: 0
                    val name = when (cur?.state) {
                        OfflineEntry.State.DOWNLOADING -> cur?.meta?.title?.takeIf { it.isNotBlank() } ?: "Downloading"
                        OfflineEntry.State.QUEUED -> "Queued…"
                        else -> "Downloading"
                    }
                    // Same NOTIF_ID as startForeground, so this replaces the foreground
                    // notification in place; setOnlyAlertOnce keeps the updates silent.
                    notify(buildNotification("$name · $pct%", pct, true))
                    delay(1000)
                } else {
                    // hasWork() reads the list refreshed since this tick's snapshot, so work added
                    // during the 1.2 s wait keeps the loop running.
                    delay(1200)
                    if (!DownloadCenter.hasWork()) break
                }
            }
            // Reached only through the break; cancellation throws out of delay and skips these
            // calls.
            stopForegroundCompat()
            stopSelf()
        }
    }

    private fun notify(n: Notification) {
        try {
            getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, n)
        } catch (_: Throwable) {}
    }

    /** One-shot notification when an episode finishes. */
    private fun notifyDone(e: OfflineEntry) {
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            // The completion channel is created lazily, the first time something finishes.
            if (nm.getNotificationChannel(DONE_CHANNEL_ID) == null) {
                NotificationChannel(DONE_CHANNEL_ID, "Downloads complete", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    setShowBadge(false); nm.createNotificationChannel(this)
                }
            }
            // The request code comes from the sid hash; tapping opens MainActivity with
            // EXTRA_OPEN_DOWNLOADS set.
            val open = PendingIntent.getActivity(
                this, e.meta.sid.hashCode(),
                Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_DOWNLOADS, true),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )
            val title = e.meta.title?.takeIf { it.isNotBlank() } ?: "Download complete"
            val n = NotificationCompat.Builder(this, DONE_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText("Saved for offline viewing")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(open)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            // Id is 4800 plus the non-negative hash modulo 1000, so it stays in 4800..5799; a hash
            // of -7 masks to 2147483641, giving 4800 + 641 = 5441. Episodes sharing a sid share an
            // id, so a later one replaces the earlier notification.
            nm.notify(DONE_NOTIF_BASE + (e.meta.sid.hashCode() and 0x7fffffff) % 1000, n)
        } catch (_: Throwable) {}
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the ongoing notification.
     */
    private fun stopForegroundCompat() { try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {} }

    /**
     * Returns without going foreground when NotificationManager is unavailable.
     */
    private fun startForegroundCompat(initialNotif: Notification? = null) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false); nm.createNotificationChannel(this)
            }
        }
        val n = initialNotif ?: buildNotification("Starting…", 0, true)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on, the data-sync foreground type is passed.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(NOTIF_ID, n)
            }
        } catch (_: Throwable) {}
    }

    private fun buildNotification(text: String, pct: Int, ongoing: Boolean): Notification {
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_DOWNLOADS, true),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // Progress is clamped to 0..100; "ongoing" keeps the user from swiping the notification
        // away while downloads run.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("DrameTor downloads")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(100, pct.coerceIn(0, 100), false)
            .build()
    }

    companion object {
        /**
         * DownloadCenter.kick sets this action on the start intent; onStartCommand treats every
         * intent the same way.
         */
        const val ACTION_PUMP = "com.drametor.app.DOWNLOAD_PUMP"
        private const val CHANNEL_ID = "drametor_downloads"
        /**
         * Below the 4800..5799 range of completion notifications, so the two never collide.
         */
        private const val NOTIF_ID = 4711
        private const val DONE_CHANNEL_ID = "drametor_downloads_done"
        private const val DONE_NOTIF_BASE = 4800
    }
}
