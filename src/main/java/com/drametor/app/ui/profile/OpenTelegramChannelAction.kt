/*
 * Passes a fixed Telegram channel link to openLink with the given context.
 */
package com.drametor.app.ui.profile

import android.content.Context

internal class OpenTelegramChannelAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        openLink(context, "https://t.me/example_channel")
    }
}
