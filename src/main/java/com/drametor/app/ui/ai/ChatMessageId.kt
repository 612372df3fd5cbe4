/*
 * Returns a chat message's id, packaged as a reusable function object.
 */
package com.drametor.app.ui.ai

import com.drametor.app.data.model.ChatMessage

internal object ChatMessageId : (ChatMessage) -> Any {
    override fun invoke(message: ChatMessage): Any = message.id
}
