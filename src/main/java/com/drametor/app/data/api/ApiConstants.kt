package com.drametor.app.data.api

/** MangaDex bases; the settings `drametor.mangadexApi` / `drametor.mangadexUploads` point them elsewhere. */
object ApiConstants {
    @Volatile var MANGADEX_API: String = System.getProperty("drametor.mangadexApi") ?: "https://api.mangadex.org"
    @Volatile var MANGADEX_UPLOADS: String = System.getProperty("drametor.mangadexUploads") ?: "https://uploads.mangadex.org"
}
