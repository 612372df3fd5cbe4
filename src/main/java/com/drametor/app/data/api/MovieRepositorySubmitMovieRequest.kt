/*
 * Sends a movie request with the title, notes, shared device id and session email through the
 * default service. If that call throws, it retries once on the second node. Only the retry's
 * exception is reported as a failure.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.MovieRequestPayload
import com.drametor.app.data.model.OkResponse

internal class MovieRepositorySubmitMovieRequest(
    private val title: String,
    private val notes: String,
    private val repository: MovieRepository,
) {
    suspend operator fun invoke(): Result<OkResponse> {
        // 1st attempt: default node
        return try {
            val email = MovieRepository.session.email
            // A blank email, such as "  ", is sent as an empty string.
            val safeEmail = if (email.isBlank()) "" else email
            val payload = MovieRequestPayload(title, notes, MovieRepository.deviceId, safeEmail)
            val r = repository.service.postMovieRequest(request = payload)
            Result.success(r)
        } catch (e: Exception) {
            // 2nd attempt: second node
            try {
                val email = MovieRepository.session.email
                // The retry re-reads the session email and device id rather than reusing the first
                // payload.
                val safeEmail = if (email.isBlank()) "" else email
                val payload = MovieRequestPayload(title, notes, MovieRepository.deviceId, safeEmail)
                val svc = ApiClient.getServiceForNode(ApiClient.NODES[1])
                Result.success(svc.postMovieRequest(request = payload))
            } catch (e2: Exception) {
                Result.failure(e2)
            }
        }
    }
}
