/*
 * Shares the crash report as plain text through a system chooser. Any failure, such as no app to
 * handle it, is ignored.
 */
package com.drametor.app

import android.content.Context
import android.content.Intent

// Shares the crash report through a chooser.
internal class SendCrashLogAction(private val appContext: Context, private val report: String) : () -> Unit {
    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "DrameTor crash log")
                // Only the first 90,000 characters are sent.
                putExtra(Intent.EXTRA_TEXT, report.take(90_000))
            }
            // NEW_TASK is needed because the context may not be an activity.
            appContext.startActivity(Intent.createChooser(intent, "Send crash log").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { }
    }
}
