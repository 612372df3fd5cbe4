/*
 * Resolves one title's direct and play-info outcomes in parallel and returns them through the two
 * shared refs, which callers read only after run returns.
 */
package com.drametor.app.data.api

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class ResolvePlayBlock(
    private val h5: Ref.ObjectRef<MbDirect.Outcome?>,
    private val pi: Ref.ObjectRef<MbPlayInfo.Outcome?>,
    private val repository: MovieRepository,
    private val sid: String,
    private val dp: String,
    private val se: String?,
    private val ep: String?,
) {
    suspend fun run() {
        // Both resolvers run concurrently; their results are stored in the shared refs.
        coroutineScope {
                val direct = async {
                    MbDirect.resolve(repository.getResolveConfigCached(), sid, dp, se, ep)
                                    }
                val playInfo = async {
                    // A missing or non-numeric season or episode becomes 0.
                    MbPlayInfo.resolve(sid, se?.toIntOrNull() ?: 0, ep?.toIntOrNull() ?: 0)
                }
                // If a resolver throws, coroutineScope cancels the other and rethrows from run, so
                // any ref not yet assigned keeps its old value.
                h5.element = direct.await(); pi.element = playInfo.await()
            }
    }
}
