/*
 * Index lookup of per-message keys: invoke(i) returns key(items[i]) from the held list.
 */
package com.drametor.app.ui.ai

import com.drametor.app.data.model.ChatMessage

internal class MessageKeyAt(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
