/*
 * Supplies the Cast framework with its options: which receiver app to launch, stopping that
 * receiver when a session ends, and resuming a saved session.
 */
package com.drametor.app.player

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Gives Google Cast the options of the default media receiver.
 */
class AltaCastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setStopReceiverApplicationWhenEndingSession(true)
            .setResumeSavedSession(true)
            .build()

    /**
     * An empty list adds no session types beyond the Cast sessions the framework provides.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider> = emptyList()
}
