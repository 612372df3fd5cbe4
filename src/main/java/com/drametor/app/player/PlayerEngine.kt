package com.drametor.app.player

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.drametor.app.data.api.ApiClient

object PlayerEngine {

    @OptIn(UnstableApi::class)
    fun createPlayer(context: Context): ExoPlayer {
        // Route Media3 network IO through the app's shared OkHttp client.
        val httpDataSource = OkHttpDataSource.Factory(ApiClient.okHttpClient)
        // http(s) URIs go to OkHttp; other schemes such as file and asset use the default sources.
        val dataSource = DefaultDataSource.Factory(context, httpDataSource)

        // Playback starts once 500 ms is buffered, or 2 s after a rebuffer; the buffer refills
        // below 15 s and stops at 50 s. Time thresholds win over the byte limit.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                15_000,   // min buffer
                50_000,   // max buffer
                500,      // buffer for playback
                2_000     // buffer for playback after rebuffer
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Bounded retry policy: terminal HTTP errors fail at once so the load error surfaces
        // quickly; other errors retry with a linear backoff capped at 12 seconds.
        val loadErrorHandlingPolicy = object : DefaultLoadErrorHandlingPolicy(10) {
            override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                val exception = loadErrorInfo.exception
                if (exception is HttpDataSource.InvalidResponseCodeException) {
                    val code = exception.responseCode
                    if (code in setOf(400, 401, 403, 404, 410)) {
                        // TIME_UNSET means no retry, so the error reaches the player at once.
                        return androidx.media3.common.C.TIME_UNSET // Do not retry, fail immediately
                    }
                }
                // Cap the number of retries and back off linearly
                if (loadErrorInfo.errorCount > 10) return androidx.media3.common.C.TIME_UNSET
                // 2 s per failure: 1 gives 2000 ms, 3 gives 6000 ms, 6 and later are capped at
                // 12000 ms.
                return (2000L * loadErrorInfo.errorCount).coerceAtMost(12_000L)
            }
        }

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSource)
            .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)

        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setSeekForwardIncrementMs(10_000)
            .setSeekBackIncrementMs(10_000)
            .build()
    }
}
