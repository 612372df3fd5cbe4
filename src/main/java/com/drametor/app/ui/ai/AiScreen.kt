/*
 * Shows a chat with the assistant: a message list, a row of suggestion chips and an input field.
 * All chat state lives in holders remembered by AiScreen, which hands them to sendMessage and also
 * to SuggestionItem. sendMessage at once adds the user's message, clears the input and sets the
 * thinking flag. Then, in a coroutine, it asks the repository and appends the reply or a friendly
 * error. The history lasts only as long as this composition.
 */
package com.drametor.app.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.ChatMessage
import com.drametor.app.ui.components.NavTab
import com.drametor.app.ui.components.SparklesIcon
import com.drametor.app.ui.theme.BrandAccent
import com.drametor.app.ui.theme.BrandDark
import com.drametor.app.ui.theme.BrandSurface
import com.drametor.app.ui.theme.BrandTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fixed prompt texts, shown as chips in this order.
 */
private val suggestions = listOf("Recommend a sci-fi movie", "Romance series", "Something funny", "A thriller for tonight")

/** Sends [text] as the user's message and adds the assistant's reply (or the error) when it comes. */
internal fun sendMessage(
    messages: SnapshotStateList<ChatMessage>,
    scope: CoroutineScope,
    isThinking: MutableState<Boolean>,
    inputText: MutableState<String>,
    listState: LazyListState,
    repository: MovieRepository,
    text: String,
) {
    // Returns early on blank text or while a reply is awaited, so only one question is pending at
    // a time; e.g. pressing send during "Thinking…" does nothing.
    if (text.isBlank() || isThinking.value) return
    // The trimmed text is stored and sent; the untrimmed text is only checked for blankness.
    messages.add(ChatMessage(role = "user", content = text.trim()))
    inputText.value = ""
    isThinking.value = true
    scope.launch {
        // A failed result becomes text through friendlyError and is shown as an assistant message,
        // so the failure path also clears the thinking flag.
        val reply = repository.askAi(text.trim()).getOrElse { repository.friendlyError(it) }
        messages.add(ChatMessage(role = "assistant", content = reply))
        isThinking.value = false
        // Scrolls to the new reply at lastIndex. The coroutine runs in the composition's scope, so
        // leaving the screen cancels it before the reply is added.
        listState.animateScrollToItem(messages.lastIndex)
    }
}

@Composable
fun AiScreen() {
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val scope = rememberCoroutineScope()
    val isThinking = remember { mutableStateOf(false) }
    val inputText = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // One repository for the screen's lifetime, reused by every send.
    val repository = remember { MovieRepository() }

    Column(Modifier.fillMaxSize().background(BrandDark).statusBarsPadding()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SparklesIcon(BrandAccent)
            Text(NavTab.MovAi.label, color = Color.White, fontSize = 20.sp)
        }
        LazyColumn(state = listState, modifier = Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(messages.size, key = MessageKeyAt(ChatMessageId, messages), contentType = MessageContentTypeAt(MessageNoContentType, messages)) { i ->
                val m = messages[i]
                val mine = m.role == "user"
                // User messages align to the end in an accent-tinted bubble; every other role
                // aligns to the start on the surface colour.
                Row(Modifier.fillParentMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
                    Surface(shape = RoundedCornerShape(14.dp), color = if (mine) BrandAccent.copy(alpha = 0.25f) else BrandSurface) {
                        Text(m.content, Modifier.padding(10.dp), color = Color.White, fontSize = 14.sp)
                    }
                }
            }
            // Appears after the last message only while a reply is awaited.
            if (isThinking.value) item { Text("Thinking…", color = BrandTextSecondary, fontSize = 13.sp) }
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(suggestions.size, key = SuggestionKeyAt({ it }, suggestions), contentType = SuggestionContentTypeAt(SuggestionNoContentType, suggestions)) { i ->
                with(SuggestionItem(suggestions, messages, scope, isThinking, inputText, listState, repository)) { invoke(i) }
            }
        }
        // The bottom padding keeps the field above the bottom navigation bar.
        Row(Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 90.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = inputText.value,
                onValueChange = { inputText.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ask MovAi", color = BrandTextSecondary) },
                shape = RoundedCornerShape(24.dp),
            )
            // Sends the field's current value; sendMessage clears the field itself and ignores the
            // tap while a reply is pending.
            IconButton(onClick = { sendMessage(messages, scope, isThinking, inputText, listState, repository, inputText.value) }) {
                Icon(Icons.Default.Send, contentDescription = "Send", tint = BrandAccent)
            }
        }
    }
}
