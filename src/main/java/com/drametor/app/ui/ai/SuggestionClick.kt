/*
 * Holds one suggestion string plus the chat's shared state, so a tap handler can be passed as a
 * plain function object. Each call forwards all of these constructor values unchanged to
 * sendMessage, with the suggestion as the last argument.
 */
package com.drametor.app.ui.ai

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.ChatMessage
import kotlinx.coroutines.CoroutineScope

class SuggestionClick(
    private val suggestion: String,
    private val messages: SnapshotStateList<ChatMessage>,
    private val scope: CoroutineScope,
    private val isThinking: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val listState: LazyListState,
    private val repository: MovieRepository,
) : () -> Unit {
    override fun invoke() {
        sendMessage(messages, scope, isThinking, inputText, listState, repository, suggestion)
    }
}
