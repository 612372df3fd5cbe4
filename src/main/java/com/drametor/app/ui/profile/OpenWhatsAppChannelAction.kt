/*
 * Passes a fixed WhatsApp channel link to openLink with the given context.
 */
package com.drametor.app.ui.profile

import android.content.Context

internal class OpenWhatsAppChannelAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        openLink(context, "https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID")
    }
}
