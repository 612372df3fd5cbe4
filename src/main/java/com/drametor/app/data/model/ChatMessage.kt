package com.drametor.app.data.model

import java.util.UUID

/**
 * A single message in a chat conversation.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val timestamp: Long = System.currentTimeMillis()
)
