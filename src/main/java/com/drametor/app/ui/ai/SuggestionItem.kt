/*
 * Renders one suggestion chip in a lazy list: invoke(index) reads the string at that index, draws
 * a rounded, bordered Surface and puts SuggestionText inside. The chat state given to the
 * constructor is not used here directly; it is only handed to a SuggestionClick built on each
 * call, so a tap goes through sendMessage.
 */
package com.drametor.app.ui.ai

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.ChatMessage
import kotlinx.coroutines.CoroutineScope

internal class SuggestionItem(
    private val items: List<*>,
    private val messages: SnapshotStateList<ChatMessage>,
    private val scope: CoroutineScope,
    private val isThinking: MutableState<Boolean>,
    private val inputText: MutableState<String>,
    private val listState: LazyListState,
    private val repository: MovieRepository,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The list is untyped, so index must be in range and the entry must be a String, or this
        // line throws.
        val suggestion = items[index] as String

        Surface(
            // The tap sends the chip text straight away.
            modifier = Modifier.clickable(onClick = SuggestionClick(suggestion, messages, scope, isThinking, inputText, listState, repository)),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF131A26),
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f))
        ) {
            // The Surface supplies only shape, fill and border; padding and text style come from
            // SuggestionText.
            SuggestionText(suggestion)
        }
    }
}
