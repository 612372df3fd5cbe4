/*
 * DisposableEffect cleanup that closes the suggestion WebSocket and cancels any stored search or
 * suggest job.
 */
package com.drametor.app.ui.search

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.drametor.app.data.api.SuggestWebSocket
import kotlinx.coroutines.Job

class SearchScreenDisposer(
    private val wsClient: SuggestWebSocket,
    private val searchJob: MutableState<Job?>,
    private val suggestJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        wsClient.close()
        // Reads the jobs at dispose time, so jobs stored after construction are cancelled too;
        // empty slots are skipped.
        searchJob.value.let {
            it?.cancel()
        }
        suggestJob.value.let {
            it?.cancel()
        }
    }
}
