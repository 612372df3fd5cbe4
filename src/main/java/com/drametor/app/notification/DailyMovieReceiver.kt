package com.drametor.app.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Receives the daily alarm: runs the daily check, then schedules the next alarm (the alarm is one-shot). */
class DailyMovieReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DailyMovieNotification.ACTION_DAILY_CHECK) return
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                DailyMovieNotification.checkAndPostDailyUpdate(appContext)
            } finally {
                DailyMovieNotification.scheduleDailyAlarm(appContext)
                pending.finish()
            }
        }
    }
}
