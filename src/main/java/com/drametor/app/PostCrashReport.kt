package com.drametor.app

import android.os.Build
import com.drametor.app.data.api.MovieRepository

// Sends the crash report with a short device description; failures are ignored.
internal suspend fun postCrashReport(repo: MovieRepository, report: String) {
    try {
        repo.postCrash(report, "${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT}")
    } catch (_: Exception) { }
}
