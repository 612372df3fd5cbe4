package com.drametor.app.ui.watch

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.OfflineMeta
import com.drametor.app.data.local.SavedMovie
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality
import com.drametor.app.data.util.PermissionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Switch to another quality, preserving the playback position. */
private fun switchQuality(
    player: ExoPlayer,
    puntaSwitch: MutableState<Boolean>,
    puntaRes: MutableState<Int>,
    q: Quality,
) {
    // Marked as a switch before the new item loads, and the resolution is recorded even when no
    // link is available.
    puntaSwitch.value = true
    puntaRes.value = q.res
    // Prefer the direct link, then the proxied one.
    val directUrl = q.direct ?: q.proxied ?: ""
    // With no usable link, only the flags change and the current item keeps playing.
    if (directUrl.isNotBlank()) {
        // Read before setMediaItem, which replaces the item, so the new quality resumes where the
        // old one was.
        val pos = player.currentPosition
        player.setMediaItem(MediaItem.fromUri(directUrl), pos)
        player.prepare()
        player.playWhenReady = true
    }
}

/**
 * Play/pause the player. Playing → pause. Paused → resume IF a stream is loaded; if not,
 * it (re)triggers the load instead of toggling a dead player.
 */
private fun togglePlay(
    player: ExoPlayer, streamUrl: MutableState<String?>,
    isEpisode: MutableState<Boolean>, season: MutableState<String>,
    episode: MutableState<String>, prefs: AppDataStore, movieSlug: String,
    movieTitle: String, movieType: String, streamLoading: MutableState<Boolean>,
    scope: CoroutineScope, streamStarted: MutableState<Boolean>, movieYear: String,
    movieGenre: String,
    postedPlaying: MutableState<Boolean>,
    streamTitle: MutableState<String?>,
    streamFailed: MutableState<Boolean>,
    streamRealErr: MutableState<String?>,
    puntaRes: MutableState<Int>,
    availableQualities: MutableState<List<Quality>>,
    autoPickRes: MutableState<Boolean>,
    qualitiesLoading: MutableState<Boolean>,
    movieDetail: MutableState<MovieDetailResponse?>,
    repo: MovieRepository,
    captions: MutableState<List<Caption>>,
    subsVisible: MutableState<Boolean>,
    activeCaptionIdx: MutableState<Int>,
) {
    // Any exception from the player or the load is swallowed here.
    try {
        // With no media item, play() would do nothing, so the stream is loaded instead.
        if (player.currentMediaItem != null) {
            if (player.isPlaying) player.pause() else player.play()
        } else {
            // Nothing is loaded → explicitly (re)load the stream.
            streamUrl.value = null
            loadStream(
                prefs, movieSlug, player, movieTitle, movieType, streamLoading,
                scope, streamStarted, streamUrl, movieYear, movieGenre,
                isEpisode, season, episode,
                postedPlaying, streamTitle, streamFailed, streamRealErr,
                puntaRes, availableQualities, autoPickRes,
                qualitiesLoading, movieDetail, repo,
                captions, subsVisible, activeCaptionIdx,
                episodeSeason = if (isEpisode.value) season.value else null,
                episodeNumber = if (isEpisode.value) episode.value else null,
            )
        }
    } catch (e: Exception) {
    }
}

/** Reset the failed state and re-fetch the stream from scratch. */
private fun reloadStream(
    streamUrl: MutableState<String?>,
    streamFailed: MutableState<Boolean>,
    streamTitle: MutableState<String?>,
    isEpisode: MutableState<Boolean>,
    season: MutableState<String>,
    episode: MutableState<String>,
    prefs: AppDataStore,
    movieSlug: String,
    player: ExoPlayer,
    movieTitle: String,
    movieType: String,
    streamLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    streamStarted: MutableState<Boolean>,
    movieYear: String,
    movieGenre: String,
    postedPlaying: MutableState<Boolean>,
    streamRealErr: MutableState<String?>,
    puntaRes: MutableState<Int>,
    availableQualities: MutableState<List<Quality>>,
    autoPickRes: MutableState<Boolean>,
    qualitiesLoading: MutableState<Boolean>,
    movieDetail: MutableState<MovieDetailResponse?>,
    repo: MovieRepository,
    captions: MutableState<List<Caption>>,
    subsVisible: MutableState<Boolean>,
    activeCaptionIdx: MutableState<Int>,
) {
    // Cleared before loading so values from the previous attempt do not survive into the new one.
    streamUrl.value = null
    streamFailed.value = false
    streamTitle.value = null
    loadStream(
        prefs, movieSlug, player, movieTitle, movieType, streamLoading,
        scope, streamStarted, streamUrl, movieYear, movieGenre,
        isEpisode, season, episode,
        postedPlaying, streamTitle, streamFailed, streamRealErr,
        puntaRes, availableQualities, autoPickRes,
        qualitiesLoading, movieDetail, repo,
        captions, subsVisible, activeCaptionIdx,
        episodeSeason = if (isEpisode.value) season.value else null,
        episodeNumber = if (isEpisode.value) episode.value else null,
    )
}

private fun seekBy(
    player: ExoPlayer,
    playerDurOverride: MutableLongState,
    playerPos: MutableLongState,
    deltaMs: Long,
) {
    // A positive override beats the player's own duration, which may be unset and non-positive
    // before the media is prepared.
    val dur = if (playerDurOverride.longValue > 0L) playerDurOverride.longValue else player.duration
    // Negative targets clamp to 0, so at 5000 ms a -10000 delta lands at 0. With no known
    // duration, only the lower bound applies.
    val target = (player.currentPosition + deltaMs).coerceIn(0L, if (dur > 0) dur else Long.MAX_VALUE)
    try {
        player.seekTo(target)
        // Updated only after seekTo returns, so the shown position does not wait for the next
        // player poll.
        playerPos.longValue = target
    } catch (e: Exception) {
    }
}

private fun seekToMs(
    player: ExoPlayer,
    playerDurOverride: MutableLongState,
    playerPos: MutableLongState,
    ms: Long,
) {
    val dur = if (playerDurOverride.longValue > 0L) playerDurOverride.longValue else player.duration
    // An unknown or zero duration makes this a no-op rather than clamping to a guessed range.
    if (dur <= 0L) return
    // Stops 250 ms short of the end, so a 60000 ms item asked for 70000 lands at 59750.
    val target = ms.coerceIn(0L, dur - 250L)
    try {
        player.seekTo(target)
        playerPos.longValue = target
    } catch (e: Exception) {
    }
}

/** Set the player speed and remember it. */
private fun changeSpeed(player: ExoPlayer, speed: MutableState<Float>, value: Float) {
    // The chosen speed is kept even if the player call throws.
    speed.value = value
    try {
        player.setPlaybackSpeed(value)
    } catch (e: Exception) {
    }
}

private fun audioManager(context: Context) =
    context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

private fun volumeFrac(context: Context): Float {
    // Without an AudioManager, a neutral half level is shown.
    val am = audioManager(context) ?: return 0.5f
    // At least 1, so a reported max of 0 cannot divide by zero. For example, volume 7 of 15 gives
    // about 0.47.
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    return am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
}

private fun setVolumeFrac(context: Context, frac: Float) {
    val am = audioManager(context) ?: return
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // Truncates, so 0.5 of 15 sets 7. Flags 0 show no system volume panel.
    am.setStreamVolume(
        AudioManager.STREAM_MUSIC,
        (frac.coerceIn(0f, 1f) * max).toInt(),
        0,
    )
}

private fun brightnessFrac(activity: Activity?): Float {
    val lp = activity?.window?.attributes ?: return 0.5f
    val b = lp.screenBrightness
    return if (b >= 0f) b else 0.5f   // negative = "use system/auto" → show neutral
}

private fun setBrightness(activity: Activity?, frac: Float) {
    val window = activity?.window ?: return
    val lp = window.attributes
    lp.screenBrightness = frac.coerceIn(0.05f, 1f)   // 0.05 floor so screen never fully blacks out
    // Reassigning the attributes is what makes the window apply the new brightness.
    window.attributes = lp
}

/** Show the swipe chip briefly, then clear it unless it was replaced meanwhile. */
private fun flashSwipe(
    scope: CoroutineScope,
    swipeFlash: MutableState<String?>,
    text: String,
) {
    swipeFlash.value = text
    scope.launch {
        delay(800)
        // Only clears its own text; a newer flash with different text stays up. Two flashes with
        // the same text let the first timer clear the second early.
        if (swipeFlash.value == text) swipeFlash.value = null
    }
}

/** Show the controls, resetting the auto-hide timer. */
private fun poke(controlsVisible: MutableState<Boolean>, lastPokeMs: MutableLongState) {
    controlsVisible.value = true
    // The auto-hide timer measures from this timestamp.
    lastPokeMs.longValue = System.currentTimeMillis()
}

private fun toggleWatchlist(
    prefs: AppDataStore, slug: String, title: String, type: String,
    movieDetail: MutableState<MovieDetailResponse?>,
    playingSeason: MutableState<String>,
    playingEpisode: MutableState<String>,
    watchlisted: MutableState<Boolean>,
    toastMsg: MutableState<String?>,
) {
    // With no details, the poster may come from offline metadata and falls back to an empty
    // string; the year falls back to empty.
    val d = movieDetail.value
    // No poster in the details → pull the poster we cached when this item was downloaded.
    val poster = d?.poster
        ?: prefs.offlineMeta(slug, playingSeason.value, playingEpisode.value)?.poster.orEmpty()
    // Returns the new state, so the toast below reflects whether the item was added or removed.
    watchlisted.value = prefs.toggleWatchlist(
        SavedMovie(
            slug = slug, title = title, type = type,
            poster = poster, year = d?.year ?: "",
        )
    )
    toast(toastMsg, if (watchlisted.value) "Saved to Watchlist" else "Removed from Watchlist")
}

private fun downloadOffline(
    title: String,
    type: String,
    isVip: MutableState<Boolean>,
    onVip: () -> Unit,
    activity: Activity?,
    movieSlug: String,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    movieDetail: MutableState<MovieDetailResponse?>,
    toastMsg: MutableState<String?>,
    playingSeason: MutableState<String>,
    playingEpisode: MutableState<String>,
    isEpisode: MutableState<Boolean>,
    autoPickRes: MutableState<Boolean>,
    availableQualities: MutableState<List<Quality>>,
    puntaRes: MutableState<Int>,
    streamUrl: MutableState<String?>,
    ctx: Context,
    pendingDownload: MutableState<PendingDownload?>,
) {
    // Adult content needs VIP to download.
    val detailTitle = movieDetail.value?.title ?: title
    // These type checks are case-sensitive substring matches.
    if ((looksAdult(detailTitle, movieDetail.value?.genres) ||
            type.contains("hentai") || type.contains("adult") || type.contains("midnight")) &&
        !isVip.value
    ) {
        toast(toastMsg, "Midnight 18+ & Hentai require VIP Membership to download")
        onVip()
        return
    }
    // Episodes beyond the free S1·E1–E2 require VIP for download.
    val sNum = playingSeason.value.toIntOrNull() ?: 1
    val eNum = playingEpisode.value.toIntOrNull() ?: 1
    // Season 0 also passes this check; movies are never paid because isEpisode gates it.
    val freeFirstTwo = sNum <= 1 && eNum <= 2
    val episodePaid = isEpisode.value && !freeFirstTwo
    if (episodePaid && !isVip.value) {
        toast(toastMsg, "S${playingSeason.value} E${playingEpisode.value} requires VIP to download")
        onVip()
        return
    }

    // When the user picked a quality, download exactly that resolution.
    val picked = if (autoPickRes.value)
        // The fallback below tries the same match, so the wanted resolution is tried first whether
        // or not autoPickRes is set.
        availableQualities.value.firstOrNull { it.res == puntaRes.value }
    else null
    // Otherwise fall back to the wanted resolution, then the best one available.
    val downloadQuality = picked
        ?: availableQualities.value.firstOrNull { it.res == puntaRes.value }
        ?: availableQualities.value.maxByOrNull { it.res }
        ?: availableQualities.value.firstOrNull()
    // With no qualities listed, the label still shows the wanted resolution.
    val pickedRes = downloadQuality?.res ?: puntaRes.value
    val directUrl = downloadQuality?.direct?.takeIf { it.isNotBlank() }
    val hijackedUrl = downloadQuality?.proxied?.takeIf { it.isNotBlank() }
    // Direct link first, then the proxied one, then the link currently playing; local paths are skipped.
    val candidate = directUrl ?: hijackedUrl ?: streamUrl.value
    // A leading slash marks a local file path, which cannot be downloaded again.
    if (candidate.isNullOrBlank() || candidate.startsWith("/")) {
        toast(toastMsg, "Play or load this episode before downloading")
    } else {
        fun start() {
            // The proxied link is kept as a fallback when it differs from the download url.
            val fallback = hijackedUrl?.takeIf { it != candidate }
            val meta = OfflineMeta(
                slug = movieSlug,
                title = movieDetail.value?.title?.ifBlank { title } ?: title,
                season = if (isEpisode.value) playingSeason.value else null,
                episode = if (isEpisode.value) playingEpisode.value else null,
                poster = movieDetail.value?.poster,
                streamUrl = candidate,
                fallbackUrl = fallback,
                streamTitle = type.takeIf { it.isNotBlank() },
                quality = pickedRes,
            )
            DownloadCenter.enqueue(meta, candidate)
            val msg = if (isEpisode.value)
                "Downloading S${playingSeason.value} E${playingEpisode.value} (${pickedRes}p)"
            else "Downloading ${pickedRes}p for offline"
            toast(toastMsg, msg)
        }
        // Only permissions not yet granted are requested; an empty list means the download starts
        // at once.
        val needed = PermissionHelper.requiredPermissions()
            .filter { ctx.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
        if (needed.isEmpty()) {
            start()
        } else if (activity != null && PermissionHelper.anyPermanentlyDenied(activity, needed)) {
            // Already denied with "don't ask again" → the system dialog is dead; send to settings.
            toast(toastMsg, "Enable storage access in Settings to save downloads")
            PermissionHelper.openAppSettings(activity)
        } else {
            // Keep the download pending while the permission dialog is shown.
            pendingDownload.value = PendingDownload(
                OfflineMeta(
                    slug = movieSlug,
                    title = movieDetail.value?.title?.ifBlank { title } ?: title,
                    season = if (isEpisode.value) playingSeason.value else null,
                    episode = if (isEpisode.value) playingEpisode.value else null,
                    poster = movieDetail.value?.poster,
                    streamUrl = candidate,
                    fallbackUrl = hijackedUrl?.takeIf { it != candidate },
                    streamTitle = type.takeIf { it.isNotBlank() },
                    quality = pickedRes,
                ),
                candidate,
            )
            // The request is recorded before the dialog is launched.
            activity?.let { PermissionHelper.markAsked(it, needed) }
            permissionLauncher.launch(needed.toTypedArray())
        }
    }
}
