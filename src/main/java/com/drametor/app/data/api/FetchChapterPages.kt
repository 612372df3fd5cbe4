/*
 * Loads a chapter's pages through the mangafire endpoint for that source, else the default one,
 * and returns any exception as a failed Result.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.ChapterPagesResponse

internal suspend fun MovieRepository.fetchChapterPages(source: String, id: String): Result<ChapterPagesResponse> {
        return try {
            val resp = if (source == "mangafire") service.getMangaFireChapterPages(id = id) else service.getChapterPages(id = id)
            Result.success(resp)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
