/*
 * Starts the process-wide services, once per process. Crash capture comes first, then the
 * repository's device id and stored session, then the two download centers and the daily
 * notification. Last, it launches a background report of the device and VIP state.
 */
package com.drametor.app

import android.app.Application
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.auth.GoogleAuth
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.download.MangaDownloadCenter
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.util.CrashReporter
import com.drametor.app.notification.DailyMovieNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Sets the app-wide parts going at process start. */
class DrameTorApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.init(this)
        MovieRepository.deviceId = AppDataStore(this).getDeviceId()
        // deviceId and session are set on MovieRepository before the report launched below creates
        // its own MovieRepository.
        MovieRepository.session = GoogleAuth.load(this)
        DownloadCenter.init(this)
        MangaDownloadCenter.init(this)
        DailyMovieNotification.init(this)
        // Runs on IO in its own scope, and nothing waits for it, so onCreate returns before the
        // report finishes.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { reportDeviceAndVip(this@DrameTorApp, MovieRepository()) }
    }
}
