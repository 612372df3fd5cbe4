package com.drametor.app.ui.watch

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Build
import android.util.Rational
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality
import com.drametor.app.ui.components.PlayIcon
import com.drametor.app.ui.theme.brandAccent
import com.drametor.app.ui.theme.outfitFontFamily
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// PlayerContainer lays out the video surface, the gesture layers, the status overlays,
// the top and bottom control bars and the player menu dialog of the watch screen.
// Helpers declared elsewhere in the file: fitModeToResizeMode, fmtMs, toast, poke,
// applySubtitle, changeSpeed, setAudioTrack, loadStream, deleteOfflineCopy,
// PlayerMenuDialog and TrackMenuChip.
@Composable
private fun PlayerContainer(
    isInPip: Boolean,
    langOptions: List<String>,
    exoPlayer: ExoPlayer,
    fitMode: MutableState<String>,
    playerViewRef: MutableState<PlayerView?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    locked: MutableState<Boolean>,
    dblSeek: MutableState<Boolean>,
    durMs: MutableLongState,
    posMs: MutableLongState,
    seekFlash: MutableState<String?>,
    controlsVisible: MutableState<Boolean>,
    interactedAt: MutableLongState,
    swipeMode: MutableState<String?>,
    swipeAnchorMs: MutableLongState,
    scrubMs: MutableState<Long?>,
    swipeFlash: MutableState<String?>,
    activity: Activity,
    context: Context,
    swipeAnchorVal: MutableState<Float>,
    toastMsg: MutableState<String?>,
    triedFallback: MutableState<Boolean>,
    fallbackUrl: MutableState<String?>,
    isSeries: MutableState<Boolean>,
    currentSeason: MutableState<String>,
    currentEpisode: MutableState<String>,
    appDataStore: AppDataStore,
    sid: String,
    resolvedTitle: String,
    dp: String,
    isPremiumUser: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    startSeason: String,
    startEpisode: String,
    isOfflinePlayback: MutableState<Boolean>,
    currentStreamUrl: MutableState<String?>,
    selectedRes: MutableState<Int>,
    qualities: MutableState<List<Quality>>,
    isBuffering: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    detailData: MutableState<MovieDetailResponse?>,
    repository: MovieRepository,
    captions: MutableState<List<Caption>>,
    userPickedRes: MutableState<Boolean>,
    selectedSubIndex: MutableState<Int>,
    bufferPct: MutableState<Int>,
    onOpenSubscription: () -> Unit,
    confirmDeleteOffline: MutableState<Boolean>,
    playerMenu: MutableState<String?>,
    playbackSpeed: MutableState<Float>,
    audioTrack: MutableState<String>,
    sleepAtMs: MutableState<Long?>,
    repeatMode: MutableState<String>,
    bufMs: MutableLongState,
    isFullscreen: Boolean,
    onBack: () -> Unit,
    fullscreen: MutableState<Boolean>,
    castReady: Boolean,
    showCastPicker: MutableState<Boolean>,
    sleepMinutes: MutableState<Int>,
    modifier: Modifier,
) {
    // Clears the failed state and loads the current stream again.
    fun reloadStream() {
        // The fallback state passed to loadStream is cleared so this attempt does not start from
        // the previous attempt's values.
        error.value = null
        triedFallback.value = false
        fallbackUrl.value = null
        // The same loader is used by the pull-to-reload gesture, the error retry button and the
        // play button while an error is shown.
        loadStream(
            isSeries, currentSeason, currentEpisode, appDataStore, sid, exoPlayer, resolvedTitle, dp,
            isPremiumUser, scope, loading, startSeason, startEpisode, isOfflinePlayback, fallbackUrl,
            triedFallback, currentStreamUrl, selectedRes, qualities, isBuffering, isPlaying, detailData,
            repository, captions, userPickedRes, selectedSubIndex, error,
        )
    }

    Box(modifier.background(Color.Black)) {
        // Native player surface with its controller off; the overlays below own all input.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The PlayerView takes no clicks or focus and has no controller. Every touch
                    // therefore reaches the Compose gesture layers drawn above it.
                    player = exoPlayer
                    useController = false
                    isClickable = false
                    isFocusable = false
                    isFocusableInTouchMode = false
                    resizeMode = fitModeToResizeMode(fitMode.value)
                    // The view is stored both here and in update, so the LaunchedEffect below can
                    // change its resize mode.
                    playerViewRef.value = this
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { pv ->
                pv.player = exoPlayer
                pv.resizeMode = fitModeToResizeMode(fitMode.value)
                playerViewRef.value = pv
            },
        )
        // Reapply the resize mode whenever the fit mode changes
        LaunchedEffect(fitMode.value) {
            // update also applies the resize mode. This effect covers a fit-mode change that does
            // not recompose the AndroidView.
            playerViewRef.value?.resizeMode = fitModeToResizeMode(fitMode.value)
        }

        // The gesture layer exists only with no error and outside picture-in-picture. In error the
        // retry overlay takes the screen, and in PiP no touch controls are drawn.
        if (error.value == null && !isInPip) {
            // Gesture layer: taps, double-tap seek, horizontal scrub and vertical swipes
            Box(
                Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onDoubleTap = { offset ->
                                if (!locked.value && dblSeek.value) {
                                    // A double tap on the right half of the layer seeks forward,
                                    // and one on the left half seeks back.
                                    val forward = offset.x > size.width / 2f
                                    // When the duration is unknown (0 or less), only the lower
                                    // bound applies. A back seek from 4_000 ms lands on 0, not
                                    // -6_000.
                                    val cap = if (durMs.longValue > 0L) durMs.longValue else Long.MAX_VALUE
                                    val target = (exoPlayer.currentPosition + if (forward) 10_000L else -10_000L)
                                        .coerceIn(0L, cap)
                                    exoPlayer.seekTo(target)
                                    // Updating posMs at once makes the time label and progress bar
                                    // show the target without waiting for the next position
                                    // report.
                                    posMs.longValue = target
                                    seekFlash.value = if (forward) "+10s" else "-10s"
                                    // Each double tap launches its own clear of the flash, 700 ms
                                    // after that tap.
                                    scope.launch {
                                        delay(700L)
                                        seekFlash.value = null
                                    }
                                }
                            },
                            onTap = {
                                if (!locked.value) {
                                    // A tap toggles the controls and records the interaction time.
                                    controlsVisible.value = !controlsVisible.value
                                    interactedAt.longValue = System.currentTimeMillis()
                                }
                            },
                        )
                    }
                    .pointerInput(Unit) {
                        // This state lives in the pointerInput block. That block is keyed on Unit,
                        // so it outlives single gestures, and dragX is zeroed on every drag start.
                        var dragX = 0f
                        detectHorizontalDragGestures(
                            onDragStart = {
                                dragX = 0f
                                if (!locked.value && durMs.longValue > 0L) {
                                    swipeMode.value = "seek"
                                    swipeAnchorMs.longValue = exoPlayer.currentPosition
                                    scrubMs.value = swipeAnchorMs.longValue
                                    interactedAt.longValue = System.currentTimeMillis()
                                }
                            },
                            onDragEnd = {
                                val target = scrubMs.value
                                if (swipeMode.value == "seek" && target != null) {
                                    // The target is clamped again at release against the current
                                    // duration, with a negative duration floored to 0.
                                    val clamped = target.coerceIn(0L, durMs.longValue.coerceAtLeast(0L))
                                    exoPlayer.seekTo(clamped)
                                    posMs.longValue = clamped
                                }
                                scrubMs.value = null
                                swipeMode.value = null
                            },
                            onDragCancel = {
                                scrubMs.value = null
                                swipeMode.value = null
                            },
                            onHorizontalDrag = { change, dx ->
                                if (swipeMode.value == "seek") {
                                    dragX += dx
                                    // A full-width swipe moves 90 seconds
                                    val deltaMs = (dragX / size.width.coerceAtLeast(1) * 90_000f).toLong()
                                    val target = (swipeAnchorMs.longValue + deltaMs)
                                        .coerceIn(0L, durMs.longValue.coerceAtLeast(0L))
                                    scrubMs.value = target
                                    val diff = target - swipeAnchorMs.longValue
                                    // The flash shows the signed offset from where the drag began,
                                    // such as "+" followed by fmtMs(45_000) for a 45 s forward
                                    // scrub.
                                    swipeFlash.value = (if (diff >= 0L) "+" else "-") + fmtMs(abs(diff))
                                    interactedAt.longValue = System.currentTimeMillis()
                                    // Consuming the change keeps other pointer handlers on this
                                    // layer from also acting on the scrub drag.
                                    change.consume()
                                }
                            },
                        )
                    }
                    .pointerInput(Unit) {
                        var startX = 0f
                        var reloadFired = false
                        var dragY = 0f
                        detectVerticalDragGestures(
                            onDragStart = { offset ->
                                startX = offset.x
                                dragY = 0f
                                reloadFired = false
                                if (!locked.value) {
                                    // Left third: brightness, right third: volume, middle: pull to reload
                                    swipeMode.value = when {
                                        // The screen splits into thirds. With a width of 1080 px,
                                        // a start x below 360 is brightness, above 720 is volume,
                                        // and anything between is reload.
                                        startX < size.width / 3f -> "brightness"
                                        startX > size.width * 2f / 3f -> "volume"
                                        else -> "reload"
                                    }
                                    // The slider value starts from the current level so the swipe
                                    // adjusts it relatively. A negative screenBrightness means the
                                    // window follows the system setting, so the swipe starts from
                                    // 0.5. Volume starts as a 0..1 fraction of the music stream
                                    // maximum, with the maximum floored at 1.
                                    swipeAnchorVal.value = when (swipeMode.value) {
                                        "brightness" ->
                                            activity.window.attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
                                        "volume" -> {
                                            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                            am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                                                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                                        }
                                        else -> 0f
                                    }
                                    interactedAt.longValue = System.currentTimeMillis()
                                }
                            },
                            onDragEnd = { swipeMode.value = null },
                            onDragCancel = { swipeMode.value = null },
                            onVerticalDrag = { change, dy ->
                                dragY += dy
                                if (!locked.value) {
                                    when (swipeMode.value) {
                                        "reload" -> if (!reloadFired && dragY > size.height * 0.3f) {
                                            reloadFired = true
                                            toast(toastMsg, "Reloading…")
                                            reloadStream()
                                        }
                                        "brightness" -> {
                                            // Dragging up gives a negative dy, which raises the
                                            // value. With an anchor of 0.5, dragging up 300 px on
                                            // a 600 px tall layer reaches 1.0, and the result is
                                            // clamped to 0..1.
                                            val value = (swipeAnchorVal.value - dragY / size.height.coerceAtLeast(1))
                                                .coerceIn(0f, 1f)
                                            // Assigning the attributes back to the window is what
                                            // applies the new brightness. Changing the returned
                                            // object alone does not push it to the window.
                                            activity.window.attributes =
                                                activity.window.attributes.apply { screenBrightness = value }
                                            swipeFlash.value = "Brightness ${(value * 100).roundToInt()}%"
                                        }
                                        "volume" -> {
                                            val value = (swipeAnchorVal.value - dragY / size.height.coerceAtLeast(1))
                                                .coerceIn(0f, 1f)
                                            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                                            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                            // Flag 0 sets the level without showing the system
                                            // volume panel. With a maximum of 15 and a value of
                                            // 0.6, the level becomes 9.
                                            am.setStreamVolume(AudioManager.STREAM_MUSIC, (value * max).roundToInt(), 0)
                                            swipeFlash.value = "Volume ${(value * 100).roundToInt()}%"
                                        }
                                    }
                                    // Only unlocked drags are consumed. When locked, the drag
                                    // passes through and nothing changes.
                                    interactedAt.longValue = System.currentTimeMillis()
                                    change.consume()
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While locked, the gesture layer ignores taps and drags, so this chip is the only
                // way to unlock.
                if (locked.value) {
                    // Unlock chip shown while controls are locked
                    Box(
                        Modifier.size(64.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f))
                            .clickable {
                                locked.value = false
                                poke(controlsVisible, interactedAt)
                                toast(toastMsg, "Controls unlocked")
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.Lock, "Unlock", modifier = Modifier.size(26.dp), tint = brandAccent)
                    }
                } else if (!controlsVisible.value && !isPlaying.value && !loading.value && !isBuffering.value) {
                    // Quiet paused hint when nothing else is on screen
                    PlayIcon(Color.White.copy(alpha = 0.35f), Modifier.size(30.dp))
                }

                // Double-tap seek flash
                seekFlash.value?.let { msg ->
                    Surface(
                        Modifier.align(if (msg.startsWith("+")) Alignment.CenterEnd else Alignment.CenterStart),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Black.copy(alpha = 0.7f),
                    ) {
                        Text(
                            msg,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = outfitFontFamily,
                        )
                    }
                }
                // Swipe flash
                swipeFlash.value?.let { msg ->
                    Surface(
                        Modifier.align(Alignment.Center),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.Black.copy(alpha = 0.7f),
                    ) {
                        Text(
                            msg,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = brandAccent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = outfitFontFamily,
                        )
                    }
                }
            }
        }

        // Loading or buffering spinner
        if ((loading.value || isBuffering.value) && error.value == null && !isInPip) {
            Column(
                Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(Modifier.size(44.dp), color = brandAccent, strokeWidth = 3.dp)
                Spacer(Modifier.height(8.dp))
                // Loading takes precedence over buffering in the label when both are true.
                val label = if (loading.value) "Connecting to CDN…" else "Buffering… ${bufferPct.value}%"
                Text(
                    label,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = outfitFontFamily,
                )
            }
        }

        // Error overlay with retry
        if (error.value != null && !isInPip) {
            Surface(Modifier.fillMaxSize(), color = Color.Black.copy(alpha = 0.92f)) {
                Box(contentAlignment = Alignment.Center) {
                    Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            error.value ?: "",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontFamily = outfitFontFamily,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(18.dp))
                        Box(
                            Modifier.size(64.dp).clip(CircleShape).background(brandAccent)
                                .clickable { reloadStream() },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Refresh, "Retry", modifier = Modifier.size(28.dp), tint = Color.Black)
                        }
                        Text(
                            "Tap to retry",
                            modifier = Modifier.padding(top = 8.dp),
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 11.sp,
                            fontFamily = outfitFontFamily,
                        )
                        // The Subscribe button appears only when the error message mentions
                        // "Premium", in any case.
                        if (error.value?.contains("Premium", ignoreCase = true) == true) {
                            Spacer(Modifier.height(14.dp))
                            Button(
                                onClick = { onOpenSubscription() },
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = brandAccent),
                            ) { Text("Subscribe") }
                        }
                    }
                }
            }
        }

        // Confirm offline-delete dialog
        if (confirmDeleteOffline.value) {
            AlertDialog(
                onDismissRequest = { confirmDeleteOffline.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        deleteOfflineCopy(
                            sid,
                            if (isSeries.value) currentSeason.value else null,
                            if (isSeries.value) currentEpisode.value else null,
                        )
                        confirmDeleteOffline.value = false
                        toast(toastMsg, "Offline copy deleted")
                    }) { Text("Delete") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDeleteOffline.value = false }) { Text("Cancel") }
                },
                title = { Text("Delete offline copy?") },
                text = { Text("The downloaded video will be removed from this device.") },
                containerColor = Color(0xFF141A23),
            )
        }

        // Bottom controls: transport, menu chips, times and progress bar
        val showBottomBar = error.value == null &&
            (currentStreamUrl.value != null || isOfflinePlayback.value) &&
            controlsVisible.value && !isInPip
        AnimatedVisibility(
            visible = showBottomBar,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .padding(horizontal = 10.dp).padding(bottom = 8.dp).zIndex(2f),
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(180)),
        ) {
            Column {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Previous is enabled only when the episode parses to a number above 1. A
                    // non-numeric episode disables it.
                    val canPrev = isSeries.value && currentEpisode.value.toIntOrNull()?.let { it > 1 } == true
                    val canNext = isSeries.value && run {
                        // The episode limit comes from the season whose number, as text, equals
                        // currentSeason. With no details or no matching season the limit is 1, so
                        // Next stays disabled.
                        val maxEp = detailData.value?.seasons
                            ?.firstOrNull { it.n.toString() == currentSeason.value }?.maxEp ?: 1
                        (currentEpisode.value.toIntOrNull() ?: 1) < maxEp
                    }
                    IconButton(
                        onClick = {
                            if (canPrev) {
                                // Previous only steps the episode state down by one. With the
                                // guard above, it never goes below 1.
                                currentEpisode.value = ((currentEpisode.value.toIntOrNull() ?: 1) - 1).toString()
                            }
                            interactedAt.longValue = System.currentTimeMillis()
                        },
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            Icons.Default.SkipPrevious, "Previous",
                            tint = if (canPrev) Color.White else Color.White.copy(alpha = 0.3f),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Box(
                        Modifier.size(48.dp).clip(CircleShape).background(brandAccent)
                            .clickable {
                                // The live player state decides pause or play, not the isPlaying
                                // mirror. While an error is shown, the button reloads instead of
                                // calling play.
                                if (exoPlayer.isPlaying) {
                                    exoPlayer.pause()
                                } else if (error.value != null) {
                                    reloadStream()
                                } else {
                                    exoPlayer.play()
                                }
                                interactedAt.longValue = System.currentTimeMillis()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isPlaying.value) {
                            Icon(Icons.Default.Pause, "Pause", modifier = Modifier.size(24.dp), tint = Color.Black)
                        } else {
                            PlayIcon(Color.Black, Modifier.size(24.dp))
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    IconButton(
                        onClick = {
                            if (canNext) {
                                currentEpisode.value = ((currentEpisode.value.toIntOrNull() ?: 1) + 1).toString()
                            }
                            interactedAt.longValue = System.currentTimeMillis()
                        },
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            Icons.Default.SkipNext, "Next",
                            tint = if (canNext) Color.White else Color.White.copy(alpha = 0.3f),
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Menu chips that open the player menu dialog
                LazyRow(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    item {
                        // The stored fit mode is lower case, so "fit" is shown as "Fit".
                        TrackMenuChip(fitMode.value.replaceFirstChar { it.uppercase() }, false, brandAccent) {
                            playerMenu.value = "aspect"
                            interactedAt.longValue = System.currentTimeMillis()
                        }
                    }
                    item {
                        // The label uses the Float text, so normal speed reads "1.0x". The chip is
                        // highlighted for any speed other than 1.
                        TrackMenuChip("${playbackSpeed.value}x", playbackSpeed.value != 1f, brandAccent) {
                            playerMenu.value = "speed"
                            interactedAt.longValue = System.currentTimeMillis()
                        }
                    }
                    if (langOptions.isNotEmpty()) {
                        item {
                            TrackMenuChip(
                                if (audioTrack.value == "all") "Audio" else audioTrack.value,
                                audioTrack.value != "all",
                                brandAccent,
                            ) {
                                playerMenu.value = "audio"
                                interactedAt.longValue = System.currentTimeMillis()
                            }
                        }
                    }
                    item {
                        // A subtitle index of -1 means off, matching the "-1" key in the subtitle
                        // menu. Any index of 0 or more highlights the chip.
                        TrackMenuChip("CC", selectedSubIndex.value >= 0, brandAccent) {
                            playerMenu.value = "subs"
                            interactedAt.longValue = System.currentTimeMillis()
                        }
                    }
                    item {
                        TrackMenuChip("Sleep", sleepAtMs.value != null, brandAccent) {
                            playerMenu.value = "sleep"
                            interactedAt.longValue = System.currentTimeMillis()
                        }
                    }
                    item {
                        TrackMenuChip("Repeat", repeatMode.value != "off", brandAccent) {
                            // Repeat toggles only between "off" and "one". The toast reads the new
                            // value.
                            repeatMode.value = if (repeatMode.value == "off") "one" else "off"
                            toast(toastMsg, if (repeatMode.value == "one") "Repeat on" else "Repeat off")
                            interactedAt.longValue = System.currentTimeMillis()
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Position and duration
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // While a scrub is in progress the label previews the scrub target in the
                    // accent colour instead of the play position.
                    val positionText = if (durMs.longValue > 0L) {
                        fmtMs(scrubMs.value ?: posMs.longValue)
                    } else {
                        "--:--"
                    }
                    Text(
                        positionText,
                        color = if (scrubMs.value != null) brandAccent else Color.White.copy(alpha = 0.85f),
                        fontSize = 10.sp,
                        fontFamily = outfitFontFamily,
                    )
                    Text(
                        if (durMs.longValue > 0L) fmtMs(durMs.longValue) else "--:--",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 10.sp,
                        fontFamily = outfitFontFamily,
                    )
                }
                Spacer(Modifier.height(2.dp))
                // Progress bar: drag to scrub, tap to seek
                BoxWithConstraints(
                    Modifier.fillMaxWidth().height(22.dp)
                        .pointerInput(Unit) {
                            detectHorizontalDragGestures(
                                onDragStart = { o ->
                                    if (!locked.value && durMs.longValue > 0L) {
                                        // The bar seeks to an absolute position taken from the
                                        // touch x. On a 300 px wide bar with a 7_200_000 ms
                                        // duration, x = 150 maps to 3_600_000 ms.
                                        val frac = (o.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                                        scrubMs.value = (durMs.longValue * frac).toLong()
                                    }
                                },
                                onDragEnd = {
                                    scrubMs.value?.let {
                                        // The seek happens once, at release. During the drag only
                                        // scrubMs moves, so the bar and label preview the target.
                                        exoPlayer.seekTo(it)
                                        posMs.longValue = it
                                    }
                                    scrubMs.value = null
                                },
                                onDragCancel = { scrubMs.value = null },
                                onHorizontalDrag = { change, _ ->
                                    if (!locked.value && durMs.longValue > 0L) {
                                        val frac = (change.position.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                                        scrubMs.value = (durMs.longValue * frac).toLong()
                                        // Consuming the change keeps the full-screen seek layer
                                        // beneath from also treating this drag as a scrub.
                                        change.consume()
                                    }
                                },
                            )
                        }
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { o ->
                                if (!locked.value && durMs.longValue > 0L) {
                                    // A tap seeks at once with the same x-to-time mapping as the
                                    // drag, clamped to 0..duration.
                                    val frac = (o.x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                                    val target = (durMs.longValue * frac).toLong()
                                    exoPlayer.seekTo(target)
                                    posMs.longValue = target
                                }
                            })
                        },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    val dur = durMs.longValue
                    val shown = scrubMs.value ?: posMs.longValue
                    // A scrub preview takes the place of the position in the bar, and both
                    // fractions stay at 0 while the duration is unknown.
                    val played = if (dur > 0L) (shown.toFloat() / dur).coerceIn(0f, 1f) else 0f
                    val buffered = if (dur > 0L) (bufMs.longValue.toFloat() / dur).coerceIn(0f, 1f) else 0f
                    Box(Modifier.fillMaxWidth().height(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.25f)))
                    Box(Modifier.fillMaxWidth(buffered).height(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.45f)))
                    Box(Modifier.fillMaxWidth(played).height(3.dp).clip(CircleShape).background(brandAccent))
                    // The thumb travels over maxWidth minus its own 12 dp, so at 100% it ends
                    // flush with the bar. At 50% of a 300 dp bar it sits at 144 dp.
                    Box(
                        Modifier.offset(x = (maxWidth - 12.dp) * played).size(12.dp).clip(CircleShape)
                            .background(brandAccent)
                    )
                }
            }
        }

        // Top bar: back, fullscreen, cast, picture-in-picture, lock and resolution
        AnimatedVisibility(
            visible = controlsVisible.value && !isInPip,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                Modifier.align(Alignment.TopCenter).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent)))
                    .then(if (!isFullscreen) Modifier.statusBarsPadding() else Modifier)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                        .clickable {
                            // In fullscreen, Back leaves fullscreen and frees the orientation
                            // instead of leaving the screen.
                            if (!isFullscreen) {
                                onBack()
                            } else {
                                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                fullscreen.value = false
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", modifier = Modifier.size(16.dp), tint = Color.White)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                            .clickable {
                                // Entering fullscreen locks the orientation to landscape, either
                                // way up by the sensor. Leaving fullscreen hands the orientation
                                // back to the system.
                                activity.requestedOrientation = if (isFullscreen) {
                                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                                } else {
                                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                }
                                fullscreen.value = !isFullscreen
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                            "Fullscreen",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White,
                        )
                    }
                    if (castReady && !loading.value && error.value == null) {
                        Box(
                            Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                                .clickable { showCastPicker.value = true },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Default.Cast, "Cast to TV", modifier = Modifier.size(16.dp), tint = Color.White)
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !loading.value && error.value == null) {
                        Box(
                            Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                                .clickable {
                                    // The API check is repeated inside the click lambda so that
                                    // enterPictureInPictureMode, which needs Android O, is called
                                    // under a visible version guard.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // Any failure to enter picture-in-picture is swallowed by
                                        // runCatching, and the window is requested at 16:9.
                                        runCatching {
                                            activity.enterPictureInPictureMode(
                                                PictureInPictureParams.Builder()
                                                    .setAspectRatio(Rational(16, 9))
                                                    .build()
                                            )
                                        }
                                    }
                                    interactedAt.longValue = System.currentTimeMillis()
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.PictureInPicture, "Picture in picture",
                                modifier = Modifier.size(16.dp), tint = Color.White,
                            )
                        }
                    }
                    Box(
                        Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                            .clickable {
                                // Locking hides the controls and unlocking shows them again, so
                                // the two states always flip together.
                                locked.value = !locked.value
                                controlsVisible.value = !locked.value
                                interactedAt.longValue = System.currentTimeMillis()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Lock,
                            if (locked.value) "Unlock" else "Lock",
                            modifier = Modifier.size(15.dp),
                            tint = if (locked.value) brandAccent else Color.White,
                        )
                    }
                    if (!loading.value && error.value == null) {
                        // Current resolution badge
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color.Black.copy(alpha = 0.55f),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.15f)),
                        ) {
                            Text(
                                if (selectedRes.value > 0) "${selectedRes.value}p" else "Auto",
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = outfitFontFamily,
                            )
                        }
                    }
                }
            }
        }

        // Player menu dialog for aspect, subtitles, audio, speed and sleep timer
        val menu = playerMenu.value
        if (menu != null && !isInPip) {
            // Each branch below must assign both vals before producing the title.
            val options: List<Pair<String, String>>
            val selected: String
            val title = when (menu) {
                "aspect" -> {
                    options = listOf("fit" to "Fit", "fill" to "Fill", "zoom" to "Zoom")
                    selected = fitMode.value
                    "Screen fit"
                }
                "subs" -> {
                    // Subtitle keys are caption indexes as text, with "-1" for off. A name falls
                    // back from lan to lang and then to "Track n", counting from 1.
                    options = listOf("-1" to "Off") + captions.value.mapIndexed { i, caption ->
                        val name = caption.lan.ifBlank { caption.lang }.ifBlank { "Track ${i + 1}" }
                        i.toString() to name
                    }
                    selected = selectedSubIndex.value.toString()
                    "Subtitles"
                }
                "audio" -> {
                    options = listOf("all" to "All audio") + langOptions.map { it to it }
                    selected = audioTrack.value
                    "Audio track"
                }
                "speed" -> {
                    // Speeds are kept as text keys and parsed back to Float on selection, with 1
                    // used when parsing fails.
                    options = listOf("0.5", "0.75", "1", "1.25", "1.5", "2").map { it to "${it}x" }
                    selected = playbackSpeed.value.toString()
                    "Playback speed"
                }
                else -> {
                    options = listOf("0", "10", "20", "30", "45", "60").map {
                        it to if (it == "0") "Off" else "$it min"
                    }
                    selected = sleepMinutes.value.toString()
                    "Sleep timer"
                }
            }
            PlayerMenuDialog(
                title,
                options,
                selected,
                { playerMenu.value = null },
                { v ->
                    when (menu) {
                        "aspect" -> {
                            fitMode.value = v
                            appDataStore.setVideoFitMode(v)
                        }
                        "subs" -> applySubtitle(
                            exoPlayer, currentStreamUrl, selectedSubIndex, captions, v.toIntOrNull() ?: -1
                        )
                        "audio" -> setAudioTrack(
                            audioTrack, captions, exoPlayer, currentStreamUrl, selectedSubIndex, v
                        )
                        "sleep" -> {
                            val minutes = v.toIntOrNull() ?: 0
                            sleepMinutes.value = minutes
                            // The sleep deadline is wall-clock time. Choosing 30 min sets it to
                            // now plus 1_800_000 ms, and choosing 0 clears it with no toast.
                            sleepAtMs.value = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else null
                            if (minutes > 0) {
                                toast(toastMsg, "Sleep in $minutes min")
                            }
                        }
                        "speed" -> changeSpeed(exoPlayer, playbackSpeed, v.toFloatOrNull() ?: 1f)
                    }
                    // Any choice closes the menu and counts as an interaction.
                    playerMenu.value = null
                    interactedAt.longValue = System.currentTimeMillis()
                },
            )
        }
    }
}
