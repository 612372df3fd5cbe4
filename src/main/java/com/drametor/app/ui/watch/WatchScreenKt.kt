package com.drametor.app.ui.watch

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.api.PremiumRequiredException
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Plays a downloaded copy when one exists, otherwise resolves a stream online,
// applies the premium and quality rules, and reports failures.
private fun loadStream(
    store: AppDataStore,
    sid: String,
    player: ExoPlayer,
    initialTitle: String,
    initialGenre: String,
    isPremiumContext: MutableState<Boolean>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    initialSeason: String?,
    initialEpisode: String?,
    isSeries: MutableState<Boolean>,
    currentSeason: MutableState<String>,
    currentEpisode: MutableState<String>,
    isOfflinePlayback: MutableState<Boolean>,
    fallbackProxyUrl: MutableState<String?>,
    hasTriedFallback: MutableState<Boolean>,
    currentStreamUrl: MutableState<String>,
    selectedQuality: MutableState<Int>,
    allQualities: MutableState<List<Quality>>,
    isBuffering: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    detailResp: MutableState<MovieDetailResponse?>,
    repo: MovieRepository,
    allCaptions: MutableState<List<Caption>>,
    hasUserSelectedQuality: MutableState<Boolean>,
    selectedSubtitleIndex: MutableState<Int>,
    seasonNo: String?,
    episodeNo: String?
) {
    isLoading.value = true
    error.value = null

    // A downloaded copy is checked before the premium gate, so it plays even when premium would be
    // required online.
    val offline = offlineFile(sid, initialSeason, initialEpisode, isSeries, currentSeason, currentEpisode)
    if (offline != null) {
        try {
            val mediaItem = MediaItem.Builder().setUri(Uri.fromFile(offline)).build()
            val saved = store.getHistory().firstOrNull {
                it.sid == sid && it.se == seasonNo && it.ep == episodeNo
            }
            val resumeMs = saved?.let {
                // Resume only between 2% and 95% watched. At 0.5 playback resumes at the saved
                // position, while at 0.97 or 0.01 it starts from zero.
                if (it.progressPct in 0.02f..0.95f) it.positionMs else 0L
            } ?: 0L

            isOfflinePlayback.value = true
            fallbackProxyUrl.value = null
            hasTriedFallback.value = false
            currentStreamUrl.value = Uri.fromFile(offline).toString()

            val meta = store.offlineMeta(sid, seasonNo, episodeNo)
            // The resolution label comes from the download's metadata, then the current selection,
            // then 720. It only names the single local quality entry.
            val resLabel = meta?.res?.takeIf { it > 0 } ?: selectedQuality.value.takeIf { it > 0 } ?: 720
            selectedQuality.value = resLabel
            allQualities.value = listOf(Quality(resLabel, currentStreamUrl.value))

            player.setMediaItem(mediaItem, resumeMs)
            player.prepare()
            player.playWhenReady = true
        } catch (_: Exception) {
            failWith(player, error, isBuffering, isLoading, currentStreamUrl, isPlaying, "Couldn't open the downloaded file.")
        }
        isLoading.value = false
        return
    }

    val clean = detailResp.value
    val forcedAdult = looksAdult(initialTitle, clean?.genres) ||
        initialGenre.contains("hentai") ||
        initialGenre.contains("adult") ||
        initialGenre.contains("midnight")

    // An unparsable or missing season or episode counts as 1, which keeps the free-episode check
    // from failing on bad input.
    val sNum = seasonNo?.toIntOrNull() ?: currentSeason.value.toIntOrNull() ?: 1
    val eNum = episodeNo?.toIntOrNull() ?: currentEpisode.value.toIntOrNull() ?: 1

    // Only season 1 episodes 1 and 2 are free on a series, so S1E3 and S2E1 both need premium.
    // Numbers at or below those bounds, such as 0, also count as free. Films are never locked by
    // this rule.
    val isShownLocked = if (isSeries.value) {
        if (sNum <= 1 && eNum <= 2) {
            false
        } else {
            true
        }
    } else {
        false
    }
    val needsPremium = isShownLocked || forcedAdult
    val premium = isPremiumContext.value || store.isVip()

    if (needsPremium && !premium) {
        isLoading.value = false
        isBuffering.value = false
        val exactMsg = if (forcedAdult) {
            "Midnight 18+ & Hentai are VIP Exclusive — unlock with Premium membership."
        } else {
            "Season ${sNum} Episode ${eNum} requires VIP — unlock all series episodes with Premium."
        }
        failWith(player, error, isBuffering, isLoading, currentStreamUrl, isPlaying, exactMsg)
        return
    }

    scope.launch {
        val result = repo.resolvePlay(sid, initialGenre, seasonNo, episodeNo)
        result.onSuccess { resolved ->
            if (needsPremium) {
                // A successful resolve of gated content marks this screen as premium for later
                // loads.
                isPremiumContext.value = true
            }
            // Duplicate resolutions keep only their first stream, so each quality appears once.
            val streams = resolved.qualities.distinctBy { it.res }
            allCaptions.value = resolved.captions

            if (streams.isNotEmpty()) {
                allQualities.value = streams
                // A choice the user made sticks if that resolution exists. Otherwise the order is
                // 720, then the user's fallback of the highest, and 720, then 1080, then the
                // highest when nothing was chosen.
                var bestStream = if (hasUserSelectedQuality.value) {
                    streams.firstOrNull { it.res == selectedQuality.value }
                        ?: streams.firstOrNull { it.res == 720 }
                        ?: streams.maxByOrNull { it.res }
                        ?: streams[0]
                } else {
                    streams.firstOrNull { it.res == 720 }
                        ?: streams.firstOrNull { it.res == 1080 }
                        ?: streams.maxByOrNull { it.res }
                        ?: streams[0]
                }
                selectedQuality.value = bestStream.res

                val offline = DownloadCenter.fileFor(
                    sid,
                    if (isSeries.value) currentSeason.value else null,
                    if (isSeries.value) currentEpisode.value else null
                )
                val playUrl = if (offline != null) {
                    android.net.Uri.fromFile(offline).toString()
                } else {
                    bestStream.direct ?: bestStream.proxied ?: ""
                }
                val backupUrl = if (offline != null) null else {
                    // The backup is whichever of direct or proxied was not used, and it stays null
                    // for local files.
                    if (playUrl == bestStream.direct) bestStream.proxied else bestStream.direct
                }

                isOfflinePlayback.value = offline != null
                fallbackProxyUrl.value = backupUrl
                // The fallback flag resets for every new stream so a retry is allowed once per
                // URL.
                hasTriedFallback.value = false
                currentStreamUrl.value = playUrl

                // A blank URL leaves the player untouched.
                if (playUrl.isNotBlank()) {
                    val builder = MediaItem.Builder().setUri(playUrl)
                    // Only the selected caption is attached, as WebVTT, and only when its index
                    // falls inside the caption list.
                    if (allCaptions.value.isNotEmpty() && selectedSubtitleIndex.value in 0 until allCaptions.value.size) {
                        val activeCap = allCaptions.value[selectedSubtitleIndex.value]
                        val subtitle = MediaItem.SubtitleConfiguration.Builder(android.net.Uri.parse(activeCap.url))
                            .setMimeType("text/vtt")
                            .setLanguage(activeCap.lang)
                            .setSelectionFlags(androidx.media3.common.C.SELECTION_FLAG_DEFAULT)
                            .build()
                        builder.setSubtitleConfigurations(listOf(subtitle))
                    }

                    val saved = store.getHistory().firstOrNull { it.sid == sid && it.se == seasonNo && it.ep == episodeNo }
                    val resumeMs = saved?.let {
                        if (it.progressPct in 0.02f..0.95f) it.positionMs else 0L
                    } ?: 0L

                    player.setMediaItem(builder.build(), resumeMs)
                    player.prepare()
                    player.playWhenReady = true
                }
            } else {
                failWith(player, error, isBuffering, isLoading, currentStreamUrl, isPlaying, "No playable streams available for this title.")
            }
            isLoading.value = false
        }.onFailure { exc ->
            val msg = if (isPremiumErr(exc) || exc is PremiumRequiredException || exc.cause is PremiumRequiredException) {
                "This episode needs Premium — upgrade in the app."
            } else {
                repo.friendlyError(exc)
            }
            failWith(player, error, isBuffering, isLoading, currentStreamUrl, isPlaying, msg)
            isLoading.value = false
        }
    }
}
