/*
 * Relays notification broadcasts: toggle and dismiss actions call the matching
 * NowPlayingController callback if one is set.
 */
package com.drametor.app.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Forwards the notification's toggle and dismiss actions to NowPlayingController. */
class NowPlayingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Unknown or null actions do nothing, and runCatching keeps a throwing callback inside
        // onReceive.
        when (intent?.action) {
            NowPlayingController.ACTION_TOGGLE -> runCatching { NowPlayingController.togglePlay?.invoke() }
            NowPlayingController.ACTION_DISMISS -> runCatching { NowPlayingController.onDismiss?.invoke() }
        }
    }
}
