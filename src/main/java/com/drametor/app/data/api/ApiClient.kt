package com.drametor.app.data.api

import com.drametor.app.data.model.CdnHeaderRule
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The app backend's Retrofit services and the one OkHttp client shared with Media3 and the
 * suggest WebSocket. The nodes come from the setting `drametor.nodes` (comma-separated base URLs:
 * the main node, then the fallback); runs and tests here point it at the stand-in on 127.0.0.1.
 */
object ApiClient {
    @Volatile
    var NODES: List<String> = (System.getProperty("drametor.nodes") ?: "http://127.0.0.1:8765/,http://127.0.0.1:8765/")
        .split(',').map { it.trim().trimEnd('/') + "/" }

    val activeBaseUrl: String get() = NODES[0]

    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(DynamicCdnHeaders)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private val services = ConcurrentHashMap<String, ApiService>()

    val service: ApiService get() = getServiceForNode(NODES[0])

    fun getServiceForNode(node: String): ApiService = services.getOrPut(node) {
        Retrofit.Builder()
            .baseUrl(node)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Headers that a CDN wants on its stream and caption requests, registered by the resolvers for
     * a URL and applied to every request to that URL's host (playlists, segments, captions).
     */
    object DynamicCdnHeaders : Interceptor {
        private val rules = ConcurrentHashMap<String, CdnHeaderRule>()

        fun registerUrlHeaders(url: String?, headers: Map<String, String>) {
            val host = url?.toHttpUrlOrNull()?.host ?: return
            if (headers.isEmpty()) return
            rules[host] = CdnHeaderRule(host, headers)
        }

        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            val rule = rules[req.url.host] ?: return chain.proceed(req)
            val builder = req.newBuilder()
            rule.headers.forEach { (k, v) -> builder.header(k, v) }
            return chain.proceed(builder.build())
        }
    }
}
