package com.drametor.app.data.download

/**
 * Signals an HTTP 429 response.
 *
 * Carries the optional [retryAfterSecs] value in seconds; null when none
 * was supplied.
 */
internal class RateLimitedException(val retryAfterSecs: Long? = null) :
    Exception("HTTP 429 from CDN")
