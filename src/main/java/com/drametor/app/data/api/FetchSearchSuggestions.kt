package com.drametor.app.data.api

internal suspend fun MovieRepository.fetchSearchSuggestions(query: String): List<String> {
        val q = query.trim()
        // Whitespace-only input returns empty without a network call.
        if (q.isEmpty()) return emptyList()
        // Try the primary node first, fall back to the second node.
        try {
            return service.getSearchSuggestions(query = q).suggestions
        } catch (_: Exception) { /* fall through to node 2 */ }
        // Failures on both nodes yield empty suggestions, never an exception.
        return try {
            ApiClient.getServiceForNode(ApiClient.NODES[1]).getSearchSuggestions(query = q).suggestions
        } catch (_: Exception) { emptyList() }
    }
