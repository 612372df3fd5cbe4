/*
 * Adapts a per-message content-type function to index lookup; invoke(i) applies it to items[i].
 */
package com.drametor.app.ui.ai

import com.drametor.app.data.model.ChatMessage

internal class MessageContentTypeAt(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
