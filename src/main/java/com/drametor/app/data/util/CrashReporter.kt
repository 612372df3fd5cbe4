package com.drametor.app.data.util

import android.app.Application
import android.os.Build
import android.os.Process
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Installs a default uncaught exception handler that persists a report of every
 * fatal crash to app-private storage. The report can be read with [pendingReport]
 * and removed with [clearPending].
 */
object CrashReporter {

    private const val FILE_NAME = "crash_last.txt"

    /** Last 40 user journey breadcrumbs. */
    private val crumbs = CopyOnWriteArrayList<String>()
    private var installed = false

    fun init(app: Application) {
        // Repeat calls are ignored, so the handler never wraps itself and each crash is written
        // once.
        if (installed) return
        installed = true
        // Captured before the replacement so that, after the report is written, the crash still
        // reaches whatever handler was set before.
        val prior = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try { writeReport(app, thread, e) } catch (_: Exception) { }
            // Chain to the previously installed handler, or kill the process if there is none.
            if (prior != null) prior.uncaughtException(thread, e)
            else Process.killProcess(Process.myPid())
        }
    }

    /** Record a journey step. Cheap, in-memory only. */
    fun breadcrumb(step: String) {
        // Failures are swallowed so recording a step never throws into the caller.
        try {
            val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            crumbs.add("$ts $step")
            // Drops the oldest entries until at most 40 remain; adding a 41st step removes the
            // first one.
            while (crumbs.size > 40) crumbs.removeAt(0)
        } catch (_: Exception) { }
    }

    /** Returns the pending crash report text, or null if none. */
    fun pendingReport(app: Application): String? {
        return try {
            val f = File(app.filesDir, FILE_NAME)
            // An empty file counts as no report.
            if (f.exists() && f.length() > 0) f.readText() else null
        } catch (_: Exception) { null }
    }

    fun clearPending(app: Application) {
        try { File(app.filesDir, FILE_NAME).delete() } catch (_: Exception) { }
    }

    private fun writeReport(app: Application, thread: Thread, t: Throwable) {
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val sb = StringBuilder()
        sb.appendLine("DrameTor native crash @ $ts")
        sb.appendLine("device=${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT}")
        // Version info is optional; if the lookup fails it is left out and the rest of the report
        // is still written.
        try {
            val pi = app.packageManager.getPackageInfo(app.packageName, 0)
            val code = PackageInfoCompat.getLongVersionCode(pi)
            sb.appendLine("app=${pi.versionName} ($code)")
        } catch (_: Exception) { }
        sb.appendLine("thread=${thread.name}")
        sb.appendLine("--- breadcrumbs (last first) ---")
        for (c in crumbs.reversed()) sb.appendLine(c)
        sb.appendLine("--- stack ---")
        sb.appendLine("${t.javaClass.name}: ${t.message ?: ""}")
        // At most 60 frames for the top throwable; below, up to 3 causes with 25 frames each.
        for (el in t.stackTrace.take(60)) sb.appendLine("  at $el")
        var cause = t.cause
        var depth = 0
        while (cause != null && depth < 3) {
            sb.appendLine("Caused by: ${cause.javaClass.name}: ${cause.message ?: ""}")
            for (el in cause.stackTrace.take(25)) sb.appendLine("  at $el")
            cause = cause.cause
            depth++
        }
        // Overwrites the file, so only the most recent crash is kept.
        File(app.filesDir, FILE_NAME).writeText(sb.toString())
    }
}
