/*
 * Turns a title into a playable response. It finds the master playlist URL, then downloads and
 * parses the playlist into qualities and captions. When the playlist has no captions, it falls
 * back to fetching captions separately. Every URL it hands out is registered with its headers in
 * ApiClient.DynamicCdnHeaders: the master URL and captions with the Atlantic headers, and
 * qualities with their own. A disabled client, a non-positive id, any missing step or any
 * exception yields null.
 */
package com.drametor.app.data.api

import com.drametor.app.data.model.PlayResponse

internal suspend fun resolveInternal(
    config: MbDirect.Config,
    tmdbId: Int,
    mediaType: String,
    season: Int,
    episode: Int
): PlayResponse? {
    if (!config.atlanticClientEnabled || tmdbId <= 0) return null
    return try {
        val masterUrl = AtlanticDirect.resolveMasterPlaylistUrl(
            config, tmdbId, mediaType, season, episode
        ) ?: return null
        ApiClient.DynamicCdnHeaders.registerUrlHeaders(
            masterUrl,
            AtlanticDirect.ATLANTIC_HEADERS
        )
        val playlistText = AtlanticDirect.getText(masterUrl, true)
            ?: return null
        val parsed = AtlanticDirect.parseMasterPlaylist(
            masterUrl,
            playlistText,
            mediaType == "tv"
        )
        val qualities = parsed.qualities
        // A playlist without qualities counts as a failure even if captions were parsed.
        if (qualities.isEmpty()) return null
        qualities.forEach { quality ->
            ApiClient.DynamicCdnHeaders.registerUrlHeaders(
                quality.direct,
                quality.headers
            )
        }
        val captions = parsed.captions.ifEmpty {
            AtlanticDirect.fetchNatsukiCaptions(config, tmdbId, mediaType, season, episode)
        }
        captions.forEach { caption ->
            ApiClient.DynamicCdnHeaders.registerUrlHeaders(
                caption.url,
                AtlanticDirect.ATLANTIC_HEADERS
            )
        }
        // The default res is the first parsed quality's res, so it follows the order
        // parseMasterPlaylist returns.
        PlayResponse(
            qualities,
            qualities.first().res,
            captions
        )
    } catch (_: Exception) {
        null
    }
}
