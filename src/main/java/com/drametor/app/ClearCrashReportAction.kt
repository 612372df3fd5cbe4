/*
 * Drops the pending crash report and clears the shared state that shows it.
 */
package com.drametor.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import com.drametor.app.data.util.CrashReporter

internal class ClearCrashReportAction(
    private val appContext: Context,
    private val crashReportState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        try {
            // Any failure, including a context that isn't an Application, is swallowed, so the
            // state is still cleared.
            CrashReporter.clearPending(appContext as Application)
        } catch (_: Exception) { }
        crashReportState.value = null
    }
}
