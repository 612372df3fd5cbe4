/*
 * Fetches a novel's detail from one of three endpoints chosen by source, and wraps either the
 * response or any thrown exception in a Result.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.NovelDetailResponse

internal suspend fun MovieRepository.fetchNovelDetail(source: String, id: String): Result<NovelDetailResponse> {
        return try {
            // Any source other than mangadex or mangafire goes to the RoyalRoad call.
            val resp = when (source) {
                "mangadex" -> service.getMangaDexDetail(id = id)
                "mangafire" -> service.getMangaFireDetail(id = id)
                else -> service.getRoyalRoadDetail(id = id)
            }
            Result.success(resp)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
