/*
 * Runs a search by trying up to four sources in order and returning the first usable result. The
 * first two attempts accept only non-empty item lists. The third attempt returns any reply, even
 * an empty one.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.SearchResponse

internal class MovieRepositorySearch(
    private val query: String,
    private val repository: MovieRepository,
    private val page: Int,
) {
    suspend operator fun invoke(): Result<SearchResponse> {
        val q = query.trim()
        // A query that is empty after trimming, such as "  ", returns an empty SearchResponse
        // without any network call.
        if (q.isEmpty()) return Result.success(SearchResponse())
        // 1st attempt: default node
        try {
            val resp = repository.service.search(query = q, page = page)
            if (resp.items.isNotEmpty()) return Result.success(resp)
        } catch (e: Exception) {
        }
        // 2nd attempt: direct upstream
        try {
            val cfg = repository.getResolveConfigCached()
            MbDirect.search(cfg, q, page)?.let {
                // A null or empty direct result falls through to the third attempt.
                if (it.items.isNotEmpty()) return Result.success(it)
            }
        } catch (e: Exception) {
        }
        // 3rd attempt: default node again, result taken as is
        try {
            val r = repository.service.search(query = q, page = page)
            // Returning here means the second node is tried only when this repeat call throws.
            return Result.success(r)
        } catch (e: Exception) {
        }
        // 4th attempt: last resort on the second node
        return try {
            val svc = ApiClient.getServiceForNode(ApiClient.NODES[1])
            Result.success(svc.search(query = q, page = page))
        } catch (e: Exception) {
            // Only this last exception is reported; all earlier ones are dropped.
            Result.failure(e)
        }
    }
}
