package com.drametor.app.ui.shorts

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.MovieItem
import com.drametor.app.player.NowPlayingController
import com.drametor.app.player.PipController
import com.drametor.app.player.PlayerEngine
import com.drametor.app.ui.components.GearIcon
import com.drametor.app.ui.components.ShareIcon
import com.drametor.app.ui.theme.outfitFontFamily
import com.drametor.app.ui.watch.fitModeToResizeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** One full-screen page of the shorts pager: its own player on the short's current episode. */
@Composable
internal fun ShortItemPlayer(
    item: MovieItem,
    isCurrent: Boolean,
    startEp: Int,
    repository: MovieRepository,
    store: AppDataStore,
    isMuted: MutableState<Boolean>,
    showPlayerOptions: MutableState<Boolean>,
    epPick: MutableState<Pair<String, Int>?>,
    epPickSeq: MutableIntState,
    onEpChanged: ((Int) -> Unit)?,
    onOpenEpisodes: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val exoPlayer = remember { PlayerEngine.createPlayer(context) }
    val isBuffering = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    val switchingEp = remember { mutableStateOf(false) }
    val triedEpRefresh = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val isLiked = remember { mutableStateOf(false) }
    val inWatchlist = remember { mutableStateOf(store.isInWatchlist(item.sid)) }
    val dblSeek = remember { mutableStateOf(store.doubleTapSeek()) }
    val currentEp = remember { mutableIntStateOf(startEp) }
    val resolvedUrl = remember { mutableStateOf<String?>(null) }
    val posMs = remember { mutableLongStateOf(0L) }
    val durMs = remember { mutableLongStateOf(0L) }
    val bufMs = remember { mutableLongStateOf(0L) }
    val interactedAt = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val scrubMs = remember { mutableStateOf<Long?>(null) }
    val progressPct = remember { mutableStateOf(0f) }
    val seekFlash = remember { mutableStateOf<String?>(null) }
    // This page's own retry: what its listener reloads after a network error.
    val retryEpisode = remember { retryEpisode() }
    val current = rememberUpdatedState(isCurrent)

    DisposableEffect(exoPlayer) {
        val listener = ShortItemPlayerListener(isBuffering, isPlaying, current, context, retryEpisode, triedEpRefresh)
        exoPlayer.addListener(listener)
        PlayerListenerDisposable(exoPlayer, listener)
    }
    LaunchedEffect(item.sid) {
        retryEpisode.element = {
            loadEpisode(onEpChanged, scope, currentEp, triedEpRefresh, switchingEp, item, repository, context, resolvedUrl, currentEp.intValue)
        }
        loadEpisode(onEpChanged, scope, currentEp, triedEpRefresh, switchingEp, item, repository, context, resolvedUrl, startEp)
    }
    // A new stream, or the same one again after an error left the player idle, is prepared once
    // its resolve has finished.
    LaunchedEffect(resolvedUrl.value, switchingEp.value) {
        val url = resolvedUrl.value
        if (url == null || switchingEp.value) return@LaunchedEffect
        if (exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString() != url || exoPlayer.playbackState == Player.STATE_IDLE) {
            try {
                exoPlayer.setMediaItem(MediaItem.fromUri(url))
                exoPlayer.prepare()
            } catch (_: Exception) {
            }
        }
        exoPlayer.playWhenReady = current.value
    }
    LaunchedEffect(isCurrent) { if (isCurrent) exoPlayer.play() else exoPlayer.pause() }
    LaunchedEffect(isMuted.value) { exoPlayer.volume = if (isMuted.value) 0f else 1f }
    LaunchedEffect(epPickSeq.intValue) {
        val pick = epPick.value
        if (pick != null && pick.first == item.sid) {
            loadEpisode(onEpChanged, scope, currentEp, triedEpRefresh, switchingEp, item, repository, context, resolvedUrl, pick.second)
            clearEpPick(epPick)()
        }
    }
    LaunchedEffect(exoPlayer) {
        while (true) {
            durMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
            if (scrubMs.value == null) posMs.longValue = exoPlayer.currentPosition
            bufMs.longValue = exoPlayer.bufferedPosition
            progressPct.value = if (durMs.longValue > 0L) posMs.longValue.toFloat() / durMs.longValue else 0f
            delay(250)
        }
    }
    // The centre button hides 3 s after the last touch while playing.
    LaunchedEffect(interactedAt.longValue, isPlaying.value) {
        delay(3_000)
        if (isPlaying.value) controlsVisible.value = false
    }

    val npKey = "shorts:${item.sid}"
    LaunchedEffect(isCurrent, isPlaying.value, resolvedUrl.value, currentEp.intValue) {
        if (isCurrent && resolvedUrl.value != null) {
            NowPlayingController.ensurePermission(context as? android.app.Activity)
            NowPlayingController.togglePlay = PlayPauseAction(exoPlayer)
            NowPlayingController.onDismiss = PauseAction(exoPlayer)
            NowPlayingController.show(context, npKey, item.title, "EP ${currentEp.intValue}", isPlaying.value, item.poster)
        }
    }
    DisposableEffect(npKey) { NowPlayingDisposable(npKey) }
    LaunchedEffect(isCurrent, isPlaying.value) { PipController.setAutoEnter(npKey, isCurrent && isPlaying.value) }
    DisposableEffect(npKey, isCurrent) {
        val closer = PauseOnClose(exoPlayer)
        if (isCurrent) PipController.onPipClosed = closer
        PipDisposable(closer, npKey)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; player = exoPlayer; resizeMode = fitModeToResizeMode(store.videoFitMode()) } },
            modifier = Modifier.fillMaxSize(),
        )
        Box(
            Modifier.fillMaxSize().testTag("shorts-surface")
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = ShortItemPlayerToggleControls(controlsVisible, interactedAt),
                        onDoubleTap = ShortItemPlayerDoubleTapSeek(this, scope, dblSeek, exoPlayer, scrubMs, durMs, posMs, progressPct, seekFlash),
                    )
                }
                .pointerInput(item.sid, isCurrent) {
                    awaitEachGesture {
                        awaitEpisodeSwipe(isCurrent, context, switchingEp, currentEp, onEpChanged, scope, triedEpRefresh, item, repository, resolvedUrl, interactedAt)
                    }
                },
        )
        if (isBuffering.value || switchingEp.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(36.dp), color = Color.White, strokeWidth = 3.dp)
        }
        seekFlash.value?.let {
            Text(it, Modifier.align(Alignment.Center).padding(top = 90.dp), Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily)
        }
        if (controlsVisible.value || !isPlaying.value) {
            IconButton(ShortItemPlayerPlayPauseToggle(exoPlayer, interactedAt), Modifier.align(Alignment.Center).size(64.dp).background(Color.Black.copy(alpha = 0.4f), CircleShape)) {
                Icon(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying.value) "Pause" else "Play", Modifier.size(36.dp), Color.White)
            }
        }
        Column(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp), Arrangement.spacedBy(14.dp), Alignment.CenterHorizontally) {
            IconButton(ToggleLikeOnClick(isLiked)) { LikeIcon(isLiked)() }
            IconButton(WatchlistToggleAction(store, item, context, inWatchlist), Modifier.semantics { contentDescription = "Save to List" }) { BookmarkSlot(inWatchlist)() }
            Box(Modifier.background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(6.dp)).clickable(onClick = OpenEpisodesAction(onOpenEpisodes))) { EpisodeLabel(currentEp)() }
            IconButton(ShareAction(item, context, currentEp), Modifier.semantics { contentDescription = "Share" }) { ShareIcon(Color.White) }
            IconButton(toggleMute(isMuted)) { VolumeIcon(isMuted.value)() }
            IconButton(ShowOptionsOnClick(showPlayerOptions), Modifier.semantics { contentDescription = "Player options" }) { GearIcon(Color.White) }
        }
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 96.dp)) {
            Text(item.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (store.showProgressBar()) {
                BoxWithConstraints(
                    Modifier.fillMaxWidth().padding(top = 10.dp).height(16.dp).testTag("shorts-progress")
                        .pointerInput(exoPlayer) { shortItemPlayerTapGestures(this, exoPlayer, durMs, posMs, progressPct) }
                        .pointerInput(exoPlayer) { shortItemPlayerHorizontalDrag(this, exoPlayer, durMs, scrubMs, posMs, progressPct) },
                    contentAlignment = Alignment.CenterStart,
                ) { ShortItemPlayerProgressBars(durMs, scrubMs, posMs, bufMs) }
            }
        }
    }
}

/**
 * Resolves episode [ep] of the short and hands its stream to the page; a refusal (for instance
 * "needs Premium") is shown and the current stream kept.
 */
internal fun loadEpisode(
    onEpChanged: ((Int) -> Unit)?,
    scope: CoroutineScope,
    currentEp: MutableIntState,
    triedEpRefresh: MutableState<Boolean>,
    switchingEp: MutableState<Boolean>,
    item: MovieItem,
    repository: MovieRepository,
    context: Context,
    resolvedUrl: MutableState<String?>,
    ep: Int,
) {
    switchingEp.value = true
    // On the main thread, where the toast can show.
    scope.launch(Dispatchers.Main) {
        try {
            repository.resolvePd(item.platform, item.url, ep).onSuccess { res ->
                // Another episode earns its own automatic retry; a reload of this one does not.
                if (ep != currentEp.intValue) triedEpRefresh.value = false
                resolvedUrl.value = res.fileUrl
                currentEp.intValue = ep
                onEpChanged?.invoke(ep)
            }.onFailure { e ->
                Toast.makeText(context, repository.friendlyError(e), Toast.LENGTH_SHORT).show()
            }
        } finally {
            switchingEp.value = false
        }
    }
}

/** Seeks to [targetMs], kept within the known duration, and shows it at once. */
internal fun seekTo(exoPlayer: ExoPlayer, durMs: MutableLongState, posMs: MutableLongState, progressPct: MutableState<Float>, targetMs: Long) {
    val total = totalDurationMs(exoPlayer, durMs)
    val target = if (total > 0L) targetMs.coerceIn(0L, total) else targetMs.coerceAtLeast(0L)
    exoPlayer.seekTo(target)
    posMs.longValue = target
    progressPct.value = if (total > 0L) target.toFloat() / total else 0f
}

/** Seeks [deltaMs] from the scrub position, or from the playback position when not scrubbing. */
internal fun seekBy(
    exoPlayer: ExoPlayer,
    scrubMs: MutableState<Long?>,
    durMs: MutableLongState,
    posMs: MutableLongState,
    progressPct: MutableState<Float>,
    deltaMs: Long,
) = seekTo(exoPlayer, durMs, posMs, progressPct, (scrubMs.value ?: exoPlayer.currentPosition) + deltaMs)
