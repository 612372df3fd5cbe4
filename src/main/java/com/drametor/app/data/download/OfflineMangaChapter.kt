package com.drametor.app.data.download

/**
 * Offline manga chapter snapshot.
 */
data class OfflineMangaChapter(
    val novelId: String,
    val chapterId: String,
    val chapterNumber: String,
    val chapterTitle: String,
    val mangaTitle: String,
    val coverUrl: String,
    val source: String,
    val pageCount: Int,
    val downloadedAt: Long = System.currentTimeMillis()
)
