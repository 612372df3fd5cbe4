/*
 * Passes a fixed Telegram chat link to openLink with the given context.
 */
package com.drametor.app.ui.profile

import android.content.Context

internal class OpenTelegramChatAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        openLink(context, "https://t.me/example_chat")
    }
}
