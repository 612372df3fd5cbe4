/*
 * A shared, lazily built OkHttp client resolves names through FallbackDns. It uses short connect
 * and read timeouts, caps each whole call at 12 seconds and never retries automatically after a
 * connection failure.
 */
package com.drametor.app.data.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal val AtlanticDirectHttp: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .dns(FallbackDns)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
}
