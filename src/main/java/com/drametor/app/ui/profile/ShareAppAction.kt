/*
 * Opens the system share chooser with a plain-text message that promotes the app and carries a
 * download link and a bot link. A subject line is included for targets that use one.
 */
package com.drametor.app.ui.profile

import android.content.Context
import android.content.Intent

internal class ShareAppAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    // The text/plain type limits the chooser to apps that accept text.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "DrameTor for Android")
                    putExtra(Intent.EXTRA_TEXT, "\uD83C\uDFAC Watch unlimited movies, TV series, and short dramas on DrameTor for Android!\n\n\u25B6 Download Free: https://app.example\n\u2708 Telegram Bot: https://t.me/example_bot")
                },
                "Share DrameTor"
            )
        )
    }
}
