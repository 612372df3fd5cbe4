/*
 * Shows a video watch screen in Jetpack Compose around one ExoPlayer per screen, which plays
 * either a downloaded file or a stream that MovieRepository resolves. WatchScreen keeps its UI
 * state in remembered MutableState holders. It passes the holders, not their values, to top-level
 * helpers, the player listener and PlayerContainer, so each of them reads and writes the current
 * value at call time. Effects keyed on the title, season, episode and series flag load the
 * details, the suggestions and the stream in turn; once the details mark a title as a series, the
 * stream loads again with a season and episode. Polling loops copy the player's position, buffer
 * and cast progress into state, save watch progress, run the sleep timer and hide the controls.
 * The other top-level functions handle seeking, volume, brightness, premium gating, failures,
 * subtitle and audio switching, fullscreen, downloads, sharing and the menu widgets.
 */
package com.drametor.app.ui.watch

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.download.OfflineEntry
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.local.OfflineMeta
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.model.Quality
import com.drametor.app.player.CastController
import com.drametor.app.player.CastTarget
import com.drametor.app.player.NowPlayingController
import com.drametor.app.player.PipController
import com.drametor.app.player.PlayerEngine
import com.drametor.app.ui.theme.outfitFontFamily
import kotlinx.coroutines.delay
import java.util.Locale
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.drametor.app.data.api.PremiumRequiredException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import com.drametor.app.data.local.SavedMovie
import com.drametor.app.data.util.PermissionHelper
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.media3.ui.PlayerView
import com.drametor.app.ui.components.PlayIcon
import com.drametor.app.ui.theme.brandAccent
import kotlin.jvm.internal.Ref
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import retrofit2.HttpException
import java.io.File
import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.window.Dialog
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Plays one title and shows its details. sid and dp identify the title. startSeason and
 * startEpisode seed the current season and episode only when they are non-blank; otherwise both
 * start at "1". Each remembered holder survives recomposition. Most state is declared twice: once
 * as the holder passed to helpers and once as a delegated var read in this body, and both names
 * refer to the same value.
 */
@Composable
fun WatchScreen(
    sid: String,
    dp: String,
    title: String,
    onBack: () -> Unit,
    onMovieClick: (MovieItem) -> Unit = {},
    startSeason: String? = null,
    startEpisode: String? = null,
    onOpenSubscription: () -> Unit = {}
) {
    val context = LocalContext.current
    // Null when the composition's context is not an Activity. The window, orientation, Now Playing
    // and PiP calls below receive this value, and most of them check it before use.
    val activity = context as? Activity
    // ── Repositories ──────────────────────────────────────────────────────────
    val repository = remember { MovieRepository() }
    // Created once per screen entry by remember. The doubleTapSeek, videoFitMode and isInWatchlist
    // reads below run only when their own holders are first created, so store changes made
    // elsewhere are not seen until the screen is recreated or, for the watchlist flag, until sid
    // changes.
    val appDataStore = remember { AppDataStore(context) }
    // Tied to this composition rather than to any effect. Work launched in it, such as the reload
    // given to the player listener, survives changes to effect keys and is cancelled only when
    // WatchScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // Pattern used throughout: helpers and listeners receive the xState holder, and the delegated
    // var next to it reads and writes that same holder. A write through either name is therefore
    // seen through both.
    val detailDataState = remember { mutableStateOf<MovieDetailResponse?>(null) }; var detailData by detailDataState
    val qualitiesState = remember { mutableStateOf<List<Quality>>(emptyList()) }; var qualities by qualitiesState
    val captionsState = remember { mutableStateOf<List<Caption>>(emptyList()) }; var captions by captionsState
    // Starts at 720 before any stream list arrives. The online path of loadStream overwrites it
    // with the resolution of the stream it chose, and the offline path with the downloaded file's
    // resolution.
    val selectedResState = remember { mutableStateOf(720) }; var selectedRes by selectedResState
    // Becomes true only when switchQuality runs. The load effect resets it to false on every
    // change of title, season or episode, so a manual pick carries over only into retries and
    // reloads started from the play button, where loadStream looks for the same resolution first.
    val userPickedResState = remember { mutableStateOf(false) }; var userPickedRes by userPickedResState
    // Non-null once loadStream has set a stream URL or a local file URI; fail sets it back to
    // null. The quality row, the bottom bar, the Now Playing notification and picture-in-picture
    // auto-enter all depend on it being set.
    val currentStreamUrlState = remember { mutableStateOf<String?>(null) }; var currentStreamUrl by currentStreamUrlState
    // Holds the other link of the current stream (direct or proxied), or null for offline
    // playback. This holder, triedFallback and triedFreshResolve go to the player listener
    // together. The load effect, reloadStream and the offline path reset them together.
    val fallbackUrlState = remember { mutableStateOf<String?>(null) }; var fallbackUrl by fallbackUrlState
    val triedFallbackState = remember { mutableStateOf(false) }; var triedFallback by triedFallbackState
    val triedFreshResolveState = remember { mutableStateOf(false) }; var triedFreshResolve by triedFreshResolveState
    // Starts true, so "Connecting to CDN…" shows before the first load effect has run. Every
    // loadStream branch sets it back to false when it finishes or fails.
    val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    // Starts true for the same reason; the player listener receives this holder and updates it
    // from player callbacks.
    val isBufferingState = remember { mutableStateOf(true) }; var isBuffering by isBufferingState
    val isPlayingState = remember { mutableStateOf(false) }; var isPlaying by isPlayingState
    // Filled by the 500 ms poll below and shown in the buffering label as a whole percentage.
    val bufferPctState = remember { mutableStateOf(0) }; var bufferPct by bufferPctState
    // Scrub / position state
    val posMsState = remember { mutableLongStateOf(0L) }; var posMs by posMsState
    val durMsState = remember { mutableLongStateOf(0L) }; var durMs by durMsState
    val bufMsState = remember { mutableLongStateOf(0L) }; var bufMs by bufMsState
    // Non-null while a scrub is in progress. While it is set, the position label shows it in the
    // accent colour and the auto-hide loop keeps the controls on screen.
    val scrubMsState = remember { mutableStateOf<Long?>(null) }; var scrubMs by scrubMsState
    // Text of the double-tap seek flash. A value starting with "+" is aligned to the right edge
    // and any other value to the left edge.
    val seekHintState = remember { mutableStateOf<String?>(null) }; var seekHint by seekHintState
    // Read once from the store when the holder is first created; later changes in the store are
    // not seen by this screen.
    val doubleTapSeekState = remember { mutableStateOf(appDataStore.doubleTapSeek()) }; var doubleTapSeek by doubleTapSeekState
    // One of "fit", "fill" or "zoom", as mapped by fitModeToResizeMode; any other value falls back
    // to fit. The aspect menu updates it and saves it back to the store.
    val videoFitModeState = remember { mutableStateOf(appDataStore.videoFitMode()) }; var videoFitMode by videoFitModeState
    val controlsLockedState = remember { mutableStateOf(false) }; var controlsLocked by controlsLockedState
    // The screen's own repeat setting, passed to the player listener and the menu chips. The
    // player's repeat mode itself is kept off in the listener effect.
    val repeatModeState = remember { mutableStateOf("all") }; var repeatMode by repeatModeState
    // Key of the open player menu. "aspect", "subs", "audio" and "speed" each pick their own
    // option list, any other non-null key shows the sleep timer options, and null closes the
    // dialog.
    val openSheetState = remember { mutableStateOf<String?>(null) }; var openSheet by openSheetState
    // Wall-clock deadline in milliseconds for the sleep timer, or null when the timer is off.
    // sleepMinutes only marks the chosen option in the menu and goes back to 0 when the timer
    // fires.
    val sleepAtMsState = remember { mutableStateOf<Long?>(null) }; var sleepAtMs by sleepAtMsState
    val sleepMinutesState = remember { mutableStateOf(0) }; var sleepMinutes by sleepMinutesState
    // Swipe state shared by the horizontal and vertical drag handlers in PlayerContainer. The mode
    // says which gesture owns the current drag, and the two anchors hold the values captured when
    // it began.
    val swipeModeState = remember { mutableStateOf<String?>(null) }; var swipeMode by swipeModeState
    val swipeAnchorMsState = remember { mutableLongStateOf(0L) }; var swipeAnchorMs by swipeAnchorMsState
    val swipeAnchorValState = remember { mutableStateOf(0f) }; var swipeAnchorVal by swipeAnchorValState
    // Text of the short swipe flash. flashSwipe clears it after 800 ms unless a newer text has
    // replaced it.
    val gestureHintState = remember { mutableStateOf<String?>(null) }; var gestureHint by gestureHintState
    // Set by both the AndroidView factory and the update block in PlayerContainer, so the fit-mode
    // effect can reach the PlayerView that is currently attached.
    val playerViewRef = remember { mutableStateOf<PlayerView?>(null) }
    var videoAspect by remember { mutableStateOf<Float?>(null) }
    // True while a downloaded file is playing. Together with currentStreamUrl it decides whether
    // the quality row and the bottom bar are shown.
    val isOfflinePlaybackState = remember { mutableStateOf(false) }; var isOfflinePlayback by isOfflinePlaybackState
    // Opens the dialog in PlayerContainer that confirms deleting the offline copy.
    val confirmDeleteOfflineState = remember { mutableStateOf(false) }; var confirmDeleteOffline by confirmDeleteOfflineState
    // Controls start visible. poke shows them again, and the auto-hide loop hides them after a
    // quiet period during playback.
    val controlsVisibleState = remember { mutableStateOf(true) }; var controlsVisible by controlsVisibleState
    // Time of the last interaction. It starts at creation time, so playback that begins more than
    // 6 s after the screen opens hides the controls almost at once unless the user has touched
    // them since.
    val interactedAtState = remember { mutableLongStateOf(System.currentTimeMillis()) }; var interactedAt by interactedAtState
    // Message shown to the user on failure. A non-null value hides the gesture layer and the
    // controls and shows the retry overlay. The load effect, reloadStream and togglePlay set it
    // back to null before loading again.
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    // Keyed on sid, so opening another title resets the season and episode to the start arguments;
    // a blank or null argument becomes "1". Example: startSeason "" and startEpisode "4" give
    // season "1" and episode "4".
    val currentSeasonState = remember(sid) { mutableStateOf(startSeason?.takeIf { it.isNotBlank() } ?: "1") }; var currentSeason by currentSeasonState
    val currentEpisodeState = remember(sid) { mutableStateOf(startEpisode?.takeIf { it.isNotBlank() } ?: "1") }; var currentEpisode by currentEpisodeState
    // False until offline metadata or the detail response marks the title as a series. It is a key
    // of the load effect, so the change to true loads the stream again, this time with a season
    // and episode.
    val isSeriesState = remember { mutableStateOf(false) }; var isSeries by isSeriesState
    // Read from the store once per sid. toggleWatchlist replaces it with the store's answer after
    // each toggle.
    val inWatchlistState = remember(sid) { mutableStateOf(appDataStore.isInWatchlist(sid)) }
    // Title shown in the player, the notification and saved progress; falls back to detail or offline data.
    val resolvedTitle = remember(title, detailData?.title, sid, currentSeason, currentEpisode) {
        // A non-blank title argument is used as is. Otherwise the detail title is used, then the
        // offline metadata title for the current season and episode, then the literal "Now
        // Playing". Example: title "" with detail title "Rain" gives "Rain".
        title.ifBlank {
            detailData?.title?.takeIf { it.isNotBlank() }
                ?: appDataStore.offlineMeta(sid, currentSeason, currentEpisode)?.title?.takeIf { it.isNotBlank() }
                ?: "Now Playing"
        }
    }
    // -1 means no subtitle. loadStream attaches the caption at this index only when the index is
    // inside the caption list, so any out-of-range value plays without subtitles.
    val selectedSubIndexState = remember { mutableStateOf(-1) }; var selectedSubIndex by selectedSubIndexState
    // Last speed chosen in this screen. The speed chips and the speed menu mark the option equal
    // to it.
    val playbackSpeedState = remember { mutableStateOf(1f) }; var playbackSpeed by playbackSpeedState
    // Set only by setFullscreen. The orientation effect clears it when the device is back in
    // portrait.
    val fullscreenState = remember { mutableStateOf(false) }; var fullscreen by fullscreenState
    // Download parked while the permission dialog is open. The launcher callback takes it and
    // clears it.
    val pendingDownloadState = remember { mutableStateOf<PendingDownload?>(null) }; var pendingDownload by pendingDownloadState
    // Checked once per screen entry. The cast button is offered only when this is true.
    val castAvailable = remember { CastController.isAvailable(context) }
    val showCastPickerState = remember { mutableStateOf(false) }; var showCastPicker by showCastPickerState
    // Snapshot copied from CastController when the picker opens. It is not cleared when the picker
    // closes.
    var castDevices by remember { mutableStateOf<List<CastTarget>>(emptyList()) }

    // Runs each time showCastPicker turns true. The list is copied right after refreshDevices
    // returns and is not updated again while the dialog stays open.
    LaunchedEffect(showCastPicker) {
        if (showCastPicker) {
            CastController.refreshDevices()
            castDevices = CastController.devices
        }
    }

    // Cast progress poll — 1 Hz while a cast session is active.
    LaunchedEffect(CastController.isCasting) {
        // Polls once per second and stops as soon as isCasting reads false.
        while (CastController.isCasting) {
            delay(1_000)
            CastController.refreshProgress()
        }
    }

    val permissionToast = remember { mutableStateOf<String?>(null) }
    // Receives the result of the storage permission request started by downloadOffline. The
    // pending download is read and cleared before anything else, so one result enqueues at most
    // once, and a result with nothing pending is ignored. Every requested permission must be
    // granted; for an empty grant map all returns true, so the download is enqueued.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val download = pendingDownload
        pendingDownload = null
        if (download == null) return@rememberLauncherForActivityResult
        if (grants.values.all { it }) {
            DownloadCenter.enqueue(download.meta, download.url)
            // Both messages go through permissionToast, which an effect below moves into toastMsg.
            permissionToast.value = "Downloading ${download.meta.res}p for offline"
        } else {
            permissionToast.value = "Storage permission is required to save downloads"
        }
    }
    // Read from the current configuration, so a rotation recomposes the screen with the new value.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Immersive player: rotated to landscape or fullscreen tapped, but never inside PiP.
    val immersive = (fullscreen || isLandscape) && !PipController.inPip
    // Switches the description between 3 lines and full length, and the label between "More" and
    // "Less".
    val showInfoState = remember { mutableStateOf(false) }; var showInfo by showInfoState
    // "all" means no language is chosen. Choosing a language chip also moves the subtitle
    // selection to the first caption in that language.
    val audioTrackState = remember { mutableStateOf("all") }; var audioTrack by audioTrackState
    // "foryou" keeps the order in which titles were fetched; any other value sorts the suggestions
    // by rating.
    val tabState = remember { mutableStateOf("foryou") }; val tab by tabState
    var related by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val toastMsgState = remember { mutableStateOf<String?>(null) }; var toastMsg by toastMsgState
    // DownloadCenter.entries is remembered once and collected only while the lifecycle is at least
    // STARTED, which is the default of collectAsStateWithLifecycle.
    val dlEntries by remember { DownloadCenter.entries }.collectAsStateWithLifecycle()
    // Finds this title's download entry. For a series, se and ep must equal the current season and
    // episode strings exactly; for a movie, both must be null. Example: season "1" and episode "3"
    // match an entry with se "1" and ep "3", but not one with ep "03". isSeries is read inside
    // derivedStateOf, so a change to it recomputes the match even though it is not a remember key.
    val dlEntryState = remember(dlEntries, sid, currentSeason, currentEpisode) {
        derivedStateOf {
            dlEntries.firstOrNull { entry ->
                entry.meta.sid == sid &&
                    (if (isSeries) entry.meta.se == currentSeason else entry.meta.se == null) &&
                    (if (isSeries) entry.meta.ep == currentEpisode else entry.meta.ep == null)
            }
        }
    }
    val dlEntry by dlEntryState
    // At most one of these three flags is true, because all three compare the same state value.
    val isDownloaded = dlEntry?.state == OfflineEntry.State.DONE
    val isDownloading = dlEntry?.state == OfflineEntry.State.DOWNLOADING
    val isQueued = dlEntry?.state == OfflineEntry.State.QUEUED
    // ── Persistent ExoPlayer ─────────────────────────────────────────────────
    val exoPlayer: ExoPlayer = remember { PlayerEngine.createPlayer(context) }
    // Distinct caption languages, at most 8.
    val langOptions = remember(captions) {
        // The LinkedHashSet keeps first-seen order and drops repeats. lan is preferred and lang is
        // used when lan is blank; captions where both are blank are skipped. Example: captions
        // with lan "en", "" (with lang "fr") and "en" give ["en", "fr"].
        val languages = LinkedHashSet<String>()
        for (caption in captions) {
            val lang = caption.lan.ifBlank { caption.lang }
            if (lang.isNotBlank()) languages.add(lang)
        }
        languages.toList().take(8)
    }

    // Each new message restarts this effect, so the 2.6 s timer starts over. Setting the same text
    // again while it is showing does not restart the timer, because the key has not changed.
    LaunchedEffect(toastMsg) {
        if (toastMsg != null) {
            delay(2_600)
            toastMsg = null
        }
    }
    // Moves a message written by the permission callback into toastMsg and clears the source, so
    // the same text can be posted again later and still change the key.
    LaunchedEffect(permissionToast.value) {
        val msg = permissionToast.value
        if (msg != null) {
            permissionToast.value = null
            toastMsg = msg
        }
    }

    // Runs on each orientation change. Going back to portrait first clears fullscreen. The system
    // bars are then shown only in portrait without fullscreen; otherwise they are hidden and a
    // swipe shows them briefly. Failures from the window controller are ignored.
    LaunchedEffect(isLandscape) {
        if (!isLandscape && fullscreen) fullscreen = false
        try {
            val window = activity?.window
            if (window != null) {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (!isLandscape && !fullscreen) {
                    insetsController.show(WindowInsetsCompat.Type.systemBars())
                } else {
                    insetsController.hide(WindowInsetsCompat.Type.systemBars())
                }
            }
        } catch (_: Exception) {}
    }

    // Registered once per screen entry, with the activity captured at first composition.
    DisposableEffect(Unit) { RestoreOrientationOnDispose(activity) }

    // These local wrappers bind this screen's holders, so the body can call toast, failWith and
    // setFullscreen with only the argument that changes. The calls inside them resolve to the
    // top-level functions because the argument lists differ.
    fun toast(msg: String) { toast(toastMsgState, msg) }
    fun failWith(msg: String) { failWith(exoPlayer, errorState, isBufferingState, loadingState, currentStreamUrlState, isPlayingState, msg) }
    fun setFullscreen(on: Boolean) { setFullscreen(activity, fullscreenState, on) }
    // Enabled only while immersive, so Back first leaves fullscreen and a second Back reaches the
    // normal handler. setFullscreen(false) also requests portrait orientation, so Back turns a
    // rotated landscape player back to portrait too.
    BackHandler(enabled = immersive) {
        setFullscreen(false)
    }

    // Read on each composition. When it is true, the portrait layout, the overlays, the controls
    // and the menu dialog are all left out.
    val inPip = PipController.inPip
    // Reruns when playback starts or stops or the loaded URL changes. The PiP aspect ratio is set
    // to 16:9 whatever the video's shape.
    LaunchedEffect(isPlaying, currentStreamUrl) {
        // Only allow PiP while a video stream is loaded and playing.
        PipController.setAutoEnter("watch", isPlaying && currentStreamUrl != null)
        PipController.aspectW = 16
        PipController.aspectH = 9
    }
    DisposableEffect(Unit) {
        val closer: () -> Unit = ClosePausePlayer(exoPlayer)
        // Closing the PiP window pauses this screen's player.
        PipController.onPipClosed = closer
        // Cleared only if the handler is still this screen's own closer; auto-enter ends with the screen.
        PipClosedDisposable(closer)
    }

    // One notification key per title, so show and cancel calls from this screen only touch this
    // title's notification.
    val npKey = remember(sid) { "watch:$sid" }
    LaunchedEffect(isPlaying, currentStreamUrl, resolvedTitle, currentSeason, currentEpisode, selectedRes, error) {
        // The permission check runs on every rerun of this effect, before the choice between show
        // and cancel.
        NowPlayingController.ensurePermission(activity)
        // The notification shows only when the stream URL is non-blank and there is no error. A
        // failure clears the URL, so the next rerun cancels the notification. togglePlay and
        // onDismiss are assigned again on each show.
        if (!currentStreamUrl.isNullOrBlank() && error == null) {
            NowPlayingController.togglePlay = TogglePlayback(exoPlayer)
            NowPlayingController.onDismiss = PausePlayback(exoPlayer)
            // Example: series "S1 · E3 · 720p", movie "720p · DrameTor".
            val subtitle = if (isSeries) {
                "S$currentSeason \u00b7 E$currentEpisode \u00b7 ${selectedRes}p"
            } else {
                "${selectedRes}p \u00b7 DrameTor"
            }
            NowPlayingController.show(context, npKey, resolvedTitle, subtitle, isPlaying, detailData?.poster)
        } else {
            NowPlayingController.cancel(npKey)
        }
    }
    // Pairs with the show calls above under the same key; when sid changes, the handler for the
    // old key is disposed.
    DisposableEffect(npKey) { NowPlayingDisposable(npKey) }

    LaunchedEffect(Unit) {
        // Loops until the screen leaves the composition. An exception from the player is ignored
        // and the next tick tries again.
        while (true) {
            delay(500)
            try { bufferPct = exoPlayer.bufferedPercentage } catch (_: Exception) {}
        }
    }

    // Mirror the player's duration, position and buffer into state.
    LaunchedEffect(Unit) {
        while (true) {
            delay(200)
            try {
                val duration = exoPlayer.duration
                // Until the duration is known the player reports a negative value, so nothing is
                // written and the last values remain. Position and buffer are clamped into [0,
                // duration]. Example: duration 120 000 and buffered position 125 000 store 120
                // 000.
                if (duration > 0L) {
                    durMs = duration
                    posMs = exoPlayer.currentPosition.coerceIn(0L, duration)
                    bufMs = exoPlayer.bufferedPosition.coerceIn(0L, duration)
                }
            } catch (_: Exception) {}
        }
    }

    // Save watch progress every 3 seconds.
    LaunchedEffect(exoPlayer, isPlaying, durMs) {
        // Every play/pause change and duration update restarts this loop with a fresh 3 s wait.
        // Progress is therefore first written 3 s after the latest change.
        delay(3_000)
        while (true) {
            // Uses the mirrored state and falls back to the player while the state is still 0.
            val duration = if (durMs > 0L) durMs else exoPlayer.duration
            val position = if (posMs > 0L) posMs else exoPlayer.currentPosition
            // Positions of 1.5 s or less are not saved, so saveProgress is not called when a title
            // is opened and left at once. Duration is stored as 0 while it is unknown. Movies save
            // with a null season and episode, the same keys loadStream matches when it looks for
            // the resume point.
            if (position > 1_500L) {
                appDataStore.saveProgress(
                    sid,
                    dp,
                    resolvedTitle,
                    detailData?.poster ?: "",
                    if (isSeries) currentSeason else null,
                    if (isSeries) currentEpisode else null,
                    position,
                    if (duration > 0L) duration else 0L
                )
            }
            delay(3_000)
        }
    }

    // Created before the listener but assigned at the end of the body, because the listener's
    // error path must call reloadStream, which is defined later. The listener reads the element at
    // error time, so it always calls the latest assignment.
    val retryPlayback = remember { Ref.ObjectRef<() -> Unit>().apply { element = {} } }
    DisposableEffect(Unit) {
        // Created once for the player's lifetime. The callbacks still see current values, because
        // each one it holds is a remembered State read at call time.
        val listener = PlayerStateListener(exoPlayer, appDataStore, isBufferingState, isPlayingState, isSeriesState, isOfflinePlaybackState,
            errorState, loadingState, currentStreamUrlState, triedFreshResolveState, repeatModeState, currentEpisodeState, detailDataState,
            currentSeasonState, retryPlayback, fallbackUrlState, triedFallbackState, toastMsgState)
        exoPlayer.addListener(listener)
        try {
            // Must stay REPEAT_MODE_OFF. Any player-level repeat would stop STATE_ENDED from
            // arriving, and the listener's repeat and next-episode handling would never run.
            exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
        } catch (_: Exception) {}
        // This effect never restarts, so the sid, dp and resolvedTitle given here are those of the
        // first composition. The progress, detail and episode values are passed as holders
        // instead.
        PlayerReleaseDisposable(exoPlayer, appDataStore, sid, dp, resolvedTitle, activity, listener, durMsState, posMsState, detailDataState,
            isSeriesState, currentSeasonState, currentEpisodeState)
    }

    // Load the title's details: offline metadata first when the file is on disk, otherwise the API.
    LaunchedEffect(sid, dp) {
        // The lookup uses the season and episode only when the screen was opened with them; a
        // plain movie looks up with nulls.
        val meta = appDataStore.offlineMeta(
            sid,
            if (!startSeason.isNullOrBlank()) currentSeason else null,
            if (!startEpisode.isNullOrBlank()) currentEpisode else null
        )
        // Metadata alone is not enough; the file must also be on disk. In that case a minimal
        // detail is built from the metadata (third argument 2 when the metadata has a season, else
        // 1), the title is marked as a series when the metadata has a season, and the API is asked
        // for full details using the metadata's dp or the given one.
        if (meta != null && DownloadCenter.fileFor(sid, meta.se, meta.ep) != null) {
            detailData = MovieDetailResponse(
                sid,
                meta.title?.takeIf { it.isNotBlank() } ?: title,
                if (meta.se != null) 2 else 1,
                poster = meta.poster ?: ""
            )
            if (meta.se != null) isSeries = true
            val detailDp = meta.dp?.takeIf { it.isNotBlank() } ?: dp.takeIf { it.isNotBlank() }
            if (!detailDp.isNullOrBlank()) {
                // runCatching plus onSuccess only, so a failed network call leaves the detail
                // built from metadata in place and shows no error over the local file.
                runCatching {
                    repository.getDetail(detailDp, sid).onSuccess { detailData = it }
                }
            }
            // Skips the online detail load and its error path.
            return@LaunchedEffect
        }
        // Numeric ids without a detail path are looked up as movies.
        val detailPath = dp.ifBlank {
            // Example: sid "12345" with a blank dp uses "movies/12345"; sid "ug:abc" with a blank
            // dp passes an empty path.
            if (sid.isNotBlank() && sid.all { it.isDigit() }) "movies/$sid" else ""
        }
        repository.getDetail(detailPath, sid)
            .onSuccess { detail ->
                detailData = detail
                // Non-empty seasons, or either of the two listed subject types, marks the title as
                // a series, which loads the stream again.
                if (detail.seasons.isNotEmpty() || detail.subjectType == 2 || detail.subjectType == 128) {
                    isSeries = true
                }
            }
            .onFailure {
                // failWith stops the player, clears the URL and shows the overlay. The stream load
                // effect runs separately and clears error whenever its keys change.
                failWith("Couldn't load this title. Pull back and try another.")
            }
    }

    // Related titles: same VJ / Ugandan category for "ug:" ids, then genre search, then trending.
    // An episode or season change clears them (below), so they load again for it.
    LaunchedEffect(sid, detailData, currentSeason, currentEpisode) {
        // Waits for details. A later replacement of the details, such as the online refresh after
        // an offline start, runs this effect again.
        val detail = detailData ?: return@LaunchedEffect
        try {
            // The "ug:" branch gathers up to 24 titles: first matches for a "VJ" name found in the
            // title, genres and country, then a shuffled, randomly chosen page of the "ugandawood"
            // category. Any failure in this branch falls through to the genre search.
            if (sid.startsWith("ug:")) {
                try {
                    val picked = LinkedHashMap<String, MovieItem>()
                    // Case-insensitive whole-word match of "vj", whitespace and a run of letters
                    // or digits. Example: "Night Run VJ Ax7 2024" yields "VJ Ax7".
                    val vj = Regex("""(?i)\b(vj\s+[a-zA-Z0-9]+)\b""")
                        .find("${detail.title} ${detail.genres} ${detail.country}")?.value
                    if (!vj.isNullOrBlank()) {
                        repository.search(vj, 1).onSuccess { result ->
                            result.items
                                .filter { it.sid.isNotBlank() && it.sid != sid }
                                .forEach { picked.putIfAbsent(it.sid, it) }
                        }
                    }
                    // A page from 1 to 3 is picked at random, so suggestions vary between visits.
                    val page = (1..3).random()
                    // putIfAbsent keeps the first item seen for each sid, so the VJ matches keep
                    // their place ahead of the category items.
                    repository.getCategory("ugandawood", page).onSuccess { result ->
                        result.items.shuffled()
                            .filter { it.sid.isNotBlank() && it.sid != sid }
                            .forEach { picked.putIfAbsent(it.sid, it) }
                    }
                    if (picked.isNotEmpty()) {
                        related = picked.values.toList().take(24)
                        return@LaunchedEffect
                    }
                } catch (_: Exception) {}
            }
            // Genres are split on commas, trimmed and lowercased, and only those of three or more
            // characters are kept. Example: "Action, Sci-Fi, TV" gives {"action", "sci-fi"}.
            val genres = detail.genres.split(",")
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.length >= 3 }
                .toSet()

            // Shares a genre with this title and has a real name, not just genre words.
            fun isRelatedAndClean(item: MovieItem): Boolean {
                val itemTitle = item.title.trim()
                if (item.sid.isBlank() || item.sid == sid) return false
                if (itemTitle.length < 2) return false
                if (looksAdult(itemTitle, item.genre)) return false
                val itemGenres = item.genre.split(",").map { it.trim().lowercase(Locale.ROOT) }
                // A candidate must share at least one of those genres.
                if (itemGenres.none { it.length >= 3 && it in genres }) return false
                // genreWords holds every word of both genre lists. A title word counts as a genre
                // word when it equals one, or when it contains or is contained in one that is at
                // least three characters long.
                val genreWords = (genres + itemGenres).flatMap { it.split(" ") }.toSet()
                val words = itemTitle.lowercase(Locale.ROOT)
                    .split(Regex("[^a-z0-9]+"))
                    .filter { it.isNotBlank() }
                // A title with no a–z or 0–9 characters at all, such as one written only in
                // another script, passes.
                if (words.isEmpty()) return true
                // At least one title word must be neither a number nor a genre word. Example with
                // genres {"action"}: "Action 2" is rejected, because "action" is a genre word and
                // "2" is a number, while "Fast Action" passes on "fast". A short word such as "a"
                // fails whenever a genre word contains it.
                return words.any { word ->
                    word.toIntOrNull() == null && word !in genreWords &&
                        genreWords.none { g -> g.length >= 3 && (g == word || g.contains(word) || word.contains(g)) }
                }
            }

            if (genres.isNotEmpty()) {
                val picked = LinkedHashMap<String, MovieItem>()
                // Searches the first two genres in set order, stops early once 18 distinct titles
                // are collected, and shows at most 12.
                for (genre in genres.take(2)) {
                    repository.search(genre, 1).onSuccess { result ->
                        result.items
                            .filter { isRelatedAndClean(it) }
                            .forEach { picked.putIfAbsent(it.sid, it) }
                    }
                    if (picked.size >= 18) break
                }
                if (picked.isNotEmpty()) {
                    related = picked.values.toList().take(12)
                    return@LaunchedEffect
                }
            }
            // Last resort: trending titles, without this title, blank titles and those that
            // looksAdult flags. Errors anywhere in this effect are ignored and leave related
            // empty.
            repository.getDiscover(0).onSuccess { discover ->
                related = discover.trending
                    .filter {
                        val itemTitle = it.title.trim()
                        it.sid.isNotBlank() &&
                            it.sid != sid &&
                            itemTitle.isNotEmpty() &&
                            !looksAdult(itemTitle, it.genre)
                    }
                    .take(12)
            }
        } catch (_: Exception) {}
    }

    // Seeded from the store's VIP flag for each sid. loadStream sets it to true after a
    // premium-gated title resolves, and it also asks the store again on every load.
    val isPremiumUser = remember(sid) { mutableStateOf(appDataStore.isVip()) }
    fun loadStream(se: String?, ep: String?, loadScope: CoroutineScope) {
        // dp goes into loadStream's initialGenre slot. There it is scanned for "hentai", "adult"
        // and "midnight" and then passed on to resolvePlay.
        loadStream(appDataStore, sid, exoPlayer, resolvedTitle, dp, isPremiumUser, loadScope, loadingState, errorState, startSeason, startEpisode, isSeriesState,
            currentSeasonState, currentEpisodeState, isOfflinePlaybackState, fallbackUrlState, triedFallbackState, currentStreamUrlState, selectedResState,
            qualitiesState, isBufferingState, isPlayingState, detailDataState, repository, captionsState, userPickedResState, selectedSubIndexState, se, ep)
    }

    // Every change of title, season or episode clears the old stream, recovery flags, subtitle
    // pick, suggestions and scrub state before loading again. This also runs once with isSeries
    // false, then again after detail marks the title as a series, this time with season and
    // episode. The load runs in this effect's scope, so a rerun cancels the load it replaces.
    LaunchedEffect(sid, dp, isSeries, currentSeason, currentEpisode) {
        error = null
        currentStreamUrl = null
        fallbackUrl = null
        triedFallback = false
        triedFreshResolve = false
        selectedSubIndex = -1
        userPickedRes = false
        related = emptyList()
        durMs = 0L
        posMs = 0L
        bufMs = 0L
        scrubMs = null
        // Movies load with a null season and episode; series load with the current strings.
        loadStream(
            if (isSeries) currentSeason else null,
            if (isSeries) currentEpisode else null,
            this
        )
    }
    // Assigned on every composition; the listener reads it when an error comes (see above).
    retryPlayback.element = WatchScreenReloadStream(errorState, triedFallbackState, fallbackUrlState, isSeriesState, currentSeasonState, currentEpisodeState,
        appDataStore, sid, exoPlayer, resolvedTitle, dp, isPremiumUser, scope, loadingState, startSeason.orEmpty(), startEpisode.orEmpty(),
        isOfflinePlaybackState, currentStreamUrlState, selectedResState, qualitiesState, isBufferingState, isPlayingState, detailDataState,
        repository, captionsState, userPickedResState, selectedSubIndexState)

    LaunchedEffect(sleepAtMs) {
        // Null means the timer is off. Choosing another duration or Off changes the key and
        // cancels this wait.
        val until = sleepAtMs ?: return@LaunchedEffect
        while (true) {
            // Waits in steps of at most 10 s and checks the clock again after each step. Example:
            // 25 minutes left gives 150 waits of 10 s, then the player pauses, the timer resets
            // and a toast is shown.
            val left = until - System.currentTimeMillis()
            if (left <= 0L) {
                try { exoPlayer.pause() } catch (_: Exception) {}
                sleepAtMs = null
                sleepMinutes = 0
                toast("Sleep timer ended playback")
                return@LaunchedEffect
            }
            delay(left.coerceAtMost(10_000L))
        }
    }

    // Auto-hide the controls after 6 s without interaction while playing.
    LaunchedEffect(controlsVisible, isPlaying, immersive) {
        // Checks every 250 ms and ends once the controls are hidden; poke shows them again, which
        // restarts the loop. The controls stay up while paused or scrubbing.
        while (controlsVisible) {
            delay(250)
            if (isPlaying && scrubMs == null &&
                System.currentTimeMillis() - interactedAt > 6_000L) {
                controlsVisible = false
            }
        }
    }

    val shownRelated = remember(tab, related) {
        (if (tab == "foryou") related else related.sortedByDescending { it.rating.toFloatOrNull() ?: 0f }).take(18)
    }

    @Composable
    fun PlayerContainer(modifier: Modifier) {
        // Both layouts call this with different modifiers. The calls sit in different branches, so
        // switching between portrait and immersive creates a new PlayerView, and the same
        // exoPlayer is attached to it.
        PlayerContainer(inPip, langOptions, exoPlayer, videoFitModeState, playerViewRef, errorState, scope, controlsLockedState, doubleTapSeekState,
            durMsState, posMsState, seekHintState, controlsVisibleState, interactedAtState, swipeModeState, swipeAnchorMsState, scrubMsState,
            gestureHintState, activity!!, context, swipeAnchorValState, toastMsgState, triedFallbackState, fallbackUrlState, isSeriesState,
            currentSeasonState, currentEpisodeState, appDataStore, sid, resolvedTitle, dp, isPremiumUser, loadingState, startSeason.orEmpty(),
            startEpisode.orEmpty(), isOfflinePlaybackState, currentStreamUrlState, selectedResState, qualitiesState, isBufferingState,
            isPlayingState, detailDataState, repository, captionsState, userPickedResState, selectedSubIndexState, bufferPctState,
            onOpenSubscription, confirmDeleteOfflineState, openSheetState, playbackSpeedState, audioTrackState, sleepAtMsState,
            repeatModeState, bufMsState, immersive, onBack, fullscreenState, castAvailable, showCastPickerState, sleepMinutesState, modifier)
    }

    // The portrait layout is used only outside immersive mode and PiP. In PiP the full-size branch
    // below is used, and PlayerContainer leaves out its overlays.
    if (!immersive && !inPip) {
        // Portrait: 16:9 player on top, quick chips and details below.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Column(Modifier.fillMaxSize().background(Color(0xFF0C1015))) {
                // A fixed 16:9 box whatever the video's shape; fitMode decides how the video fills
                // it.
                PlayerContainer(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                // The quick chips appear only after a successful load that set a URL or started an
                // offline file.
                if (!loading && error == null && (currentStreamUrl != null || isOfflinePlayback)) {
                    LazyRow(
                        Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Keys are list positions, so chips are matched by index when the quality
                        // list changes. The Item helpers return functions that are called with the
                        // lazy item scope.
                        itemsIndexed(qualities, key = { index, _ -> "q-$index" }) { index, _ ->
                            QualityChipItem(qualities, selectedResState, exoPlayer, userPickedResState)(this, index)
                        }
                        item {
                            Box(Modifier.width(1.dp).height(18.dp).background(Color.White.copy(alpha = 0.12f)))
                        }
                        item { SeekBackItemContent(exoPlayer, durMsState, posMsState)(this) }
                        item { SeekButtonItem(exoPlayer, durMsState, posMsState)(this) }
                        // Keys come from Float.toString, for example "spd-1.0" and "spd-1.25".
                        for (speed in listOf(1f, 1.25f, 1.5f, 2f)) {
                            item(key = "spd-$speed") { SpeedChipItem(speed, playbackSpeedState, exoPlayer)(this) }
                        }
                    }
                    HorizontalDivider(color = Color.White.copy(alpha = 0.05f))
                }
                LazyColumn(
                    Modifier.fillMaxSize().background(Color(0xFF0C1015)),
                    contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 24.dp)
                ) {
                    item {
                        // Tapping the title row or the description switches showInfo.
                        Row(
                            Modifier.fillMaxWidth().padding(top = 12.dp).clickable(onClick = ToggleInfoLambda(showInfoState)),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                resolvedTitle,
                                Modifier.weight(1f),
                                color = Color.White,
                                fontSize = 18.sp,
                                fontFamily = outfitFontFamily,
                                fontWeight = FontWeight.ExtraBold
                            )
                            Text(
                                if (showInfo) "Less" else "More",
                                color = Color(0xFF9CA3AF),
                                fontSize = 12.sp,
                                fontFamily = outfitFontFamily
                            )
                        }
                    }
                    item { WatchScreenDetailItem(detailDataState, isSeriesState, currentSeasonState, currentEpisodeState) }
                    // Descriptions that are only whitespace are skipped; the collapsed text shows
                    // 3 lines.
                    val desc = (detailData?.desc ?: "").trim()
                    if (desc.isNotBlank()) {
                        item {
                            Text(
                                desc,
                                Modifier.padding(top = 8.dp).clickable(onClick = ToggleInfoLambda(showInfoState)),
                                color = Color(0xFF9CA3AF),
                                fontSize = 12.sp,
                                fontFamily = outfitFontFamily,
                                maxLines = if (showInfo) Int.MAX_VALUE else 3
                            )
                        }
                    }
                    item {
                        // WatchActionRow receives the download-state flags, the download entry
                        // holder, the permission launcher and the pendingDownload holder along
                        // with the title data.
                        WatchActionRow(inWatchlistState, appDataStore, sid, dp, resolvedTitle, detailDataState, currentSeasonState, currentEpisodeState,
                            toastMsgState, context, title, isSeriesState, isDownloaded, confirmDeleteOfflineState, isPremiumUser, onOpenSubscription,
                            activity, permissionLauncher, userPickedResState, qualitiesState, selectedResState, currentStreamUrlState, pendingDownloadState,
                            isDownloading, isQueued, dlEntryState)
                    }
                    val seasons = detailData?.seasons ?: emptyList()
                    // The season and episode pickers show only for a series that has a season
                    // list.
                    if (isSeries && seasons.isNotEmpty()) {
                        item {
                            Column(
                                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    items(seasons) { season ->
                                        val se = season.n.toString()
                                        Text(
                                            "Season $se",
                                            Modifier
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(if (se == currentSeason) Color(0xFF6366F1) else Color.White.copy(alpha = 0.08f))
                                                .clickable {
                                                    // Changing the season resets the episode to "1".
                                                    // Both are keys of the load effect, so the stream
                                                    // loads again for the new pair.
                                                    currentSeason = se
                                                    currentEpisode = "1"
                                                }
                                                .padding(horizontal = 10.dp, vertical = 5.dp),
                                            color = Color.White,
                                            fontSize = 11.sp,
                                            fontFamily = outfitFontFamily
                                        )
                                    }
                                }
                                // The episode count comes from the season whose n matches
                                // currentSeason. With no match it is 0, and 1..0 is empty, so no
                                // episode chips appear.
                                val maxEp = seasons.firstOrNull { it.n.toString() == currentSeason }?.maxEp ?: 0
                                LazyRow(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    content = WatchScreenEpisodeRow((1..maxEp).toList(), isPremiumUser, currentEpisodeState, currentSeasonState),
                                )
                                // Language row. A tap only updates audioTrack and
                                // selectedSubIndex; the player is not reloaded here, unlike the
                                // audio menu in PlayerContainer, which goes through setAudioTrack.
                                if (langOptions.isNotEmpty()) {
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        items(langOptions) { lang ->
                                            Text(
                                                lang,
                                                Modifier
                                                    .clip(RoundedCornerShape(8.dp))
                                                    .background(if (audioTrack == lang) Color(0xFF6366F1) else Color.White.copy(alpha = 0.08f))
                                                    .clickable {
                                                        audioTrack = lang
                                                        selectedSubIndex = captions.indexOfFirst { it.lan.ifBlank { it.lang } == lang }
                                                    }
                                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                                color = Color.White,
                                                fontSize = 11.sp,
                                                fontFamily = outfitFontFamily
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Two tabs; the "popular" tab is selected through SelectTopTab.
                            listOf("foryou" to "For You", "popular" to "Popular").forEach { (value, label) ->
                                Text(
                                    label,
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(9.dp))
                                        .background(if (tab == value) Color.White.copy(alpha = 0.08f) else Color.Transparent)
                                        .clickable(onClick = if (value == "foryou") SelectForYouTab(tabState) else SelectTopTab(tabState))
                                        .padding(vertical = 6.dp),
                                    color = if (tab == value) Color.White else Color(0xFF9CA3AF),
                                    fontSize = 12.sp,
                                    fontFamily = outfitFontFamily,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            }
                        }
                    }
                    if (shownRelated.isNotEmpty()) {
                        // Three posters per row. A short last row is padded with weighted spacers,
                        // so every poster keeps the same width. Example: 7 titles give rows of 3,
                        // 3 and 1, with 2 spacers in the last row.
                        val rows = shownRelated.chunked(3)
                        items(rows) { row ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                row.forEach { movie ->
                                    Box(
                                        Modifier
                                            .weight(1f)
                                            .aspectRatio(2f / 3f)
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(Color.White.copy(alpha = 0.06f))
                                            .clickable { onMovieClick(movie) }
                                            .padding(8.dp),
                                        contentAlignment = Alignment.BottomStart
                                    ) {
                                        Text(movie.title, color = Color.White, fontSize = 11.sp, fontFamily = outfitFontFamily, maxLines = 2)
                                    }
                                }
                                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    } else if (!loading) {
                        item {
                            Text(
                                "No suggestions right now",
                                Modifier.padding(vertical = 16.dp),
                                color = Color(0xFF9CA3AF),
                                fontSize = 12.sp,
                                fontFamily = outfitFontFamily
                            )
                        }
                    }
                }
            }
        }
    } else {
        // Immersive player (landscape, fullscreen or PiP window).
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // In PiP this branch fills the window with the video alone, because PlayerContainer
            // leaves out its overlays when isInPip is true.
            PlayerContainer(Modifier.fillMaxSize())
            // Quality and speed chips over the video, shown only while the controls are visible.
            if (error == null && (currentStreamUrl != null || isOfflinePlayback) && controlsVisible && !inPip) {
                LazyRow(
                    Modifier.align(Alignment.TopCenter).padding(top = 52.dp).padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    itemsIndexed(qualities, key = { index, _ -> "q-$index" }) { index, _ ->
                        QualityItemContent(qualities, selectedResState, exoPlayer, userPickedResState)(this, index)
                    }
                    item { SpeedItemContent(playbackSpeedState, exoPlayer)(this) }
                }
            }
        }
    }

    if (showCastPicker) {
        // Dismissing the dialog or pressing Close only hides it; the device list stays.
        AlertDialog(
            onDismissRequest = { showCastPicker = false },
            confirmButton = { TextButton(onClick = { showCastPicker = false }) { Text("Close") } },
            title = { Text("Cast to TV", color = Color.White, fontFamily = outfitFontFamily, fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    if (castDevices.isEmpty()) {
                        Text(
                            "No Chromecast or Android TV found on this network. Make sure the TV is on and sharing the same Wi-Fi.",
                            color = Color(0xFF9CA3AF),
                            fontSize = 12.sp,
                            fontFamily = outfitFontFamily
                        )
                    } else {
                        for (target in castDevices) {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = CastToDeviceAction(target, resolvedTitle, exoPlayer, showCastPickerState,
                                        currentStreamUrlState, toastMsgState, detailDataState))
                                    .padding(vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Default.Cast, null, Modifier.size(18.dp), tint = Color(0xFFD5B56C))
                                Text(target.name, color = Color.White, fontSize = 13.sp, fontFamily = outfitFontFamily)
                            }
                        }
                    }
                }
            },
            containerColor = Color(0xFF141A23)
        )
    }

    // Small "Casting to" pill while a session is active; tapping it stops casting.
    if (CastController.isCasting) {
        // Drawn after the layout branches, so it sits on top of them. The device name falls back
        // to "TV" when it is null.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.Black.copy(alpha = 0.72f))
                .clickable(onClick = StopCastingAction)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Cast, null, Modifier.size(14.dp), tint = Color(0xFFD5B56C))
                val deviceName = CastController.deviceName
                Text(
                    "Casting to ${deviceName ?: "TV"} \u00b7 tap to stop",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontFamily = outfitFontFamily
                )
            }
        }
    }

    // Drawn last, so the toast appears over everything else; it clears itself after 2.6 s.
    if (toastMsg != null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            Surface(
                Modifier.padding(bottom = 110.dp),
                shape = RoundedCornerShape(18.dp),
                color = Color(0xFF242426),
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
            ) {
                Text(
                    toastMsg ?: "",
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontFamily = outfitFontFamily
                )
            }
        }
    }
}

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
    currentStreamUrl: MutableState<String?>,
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
    // Each branch below ends with loading set to false: the offline path after its try block, the
    // premium gate before it returns, and the online path inside the coroutine on success and on
    // failure.
    isLoading.value = true
    error.value = null

    // A downloaded copy is tried first. The offline branch skips the premium rules and needs no
    // network.
    val offline = offlineFile(sid, initialSeason, initialEpisode, isSeries, currentSeason, currentEpisode)
    if (offline != null) {
        try {
            val mediaItem = MediaItem.Builder().setUri(Uri.fromFile(offline)).build()
            // History is matched on sid and the exact seasonNo and episodeNo strings, which are
            // null for movies. Playback resumes only between 2 % and 95 % progress. Example: 0.5
            // resumes at the saved position; 0.97 or 0.01 starts at 0.
            val saved = store.getHistory().firstOrNull {
                it.sid == sid && it.se == seasonNo && it.ep == episodeNo
            }
            val resumeMs = saved?.let {
                if (it.progressPct in 0.02f..0.95f) it.positionMs else 0L
            } ?: 0L

            isOfflinePlayback.value = true
            fallbackProxyUrl.value = null
            hasTriedFallback.value = false
            currentStreamUrl.value = Uri.fromFile(offline).toString()

            val meta = store.offlineMeta(sid, seasonNo, episodeNo)
            // Example: metadata res 1080 labels the file 1080p. With no metadata and a
            // selectedQuality of 0, the label falls back to 720.
            val resLabel = meta?.res?.takeIf { it > 0 } ?: selectedQuality.value.takeIf { it > 0 } ?: 720
            selectedQuality.value = resLabel
            // A one-entry quality list, so the chips offer only the local file.
            allQualities.value = listOf(Quality(resLabel, currentStreamUrl.value))

            player.setMediaItem(mediaItem, resumeMs)
            player.prepare()
            player.playWhenReady = true
        } catch (_: Exception) {
            // If the file cannot be opened, the error overlay is shown; loading is cleared after
            // the try block in either case.
            failWith(player, error, isBuffering, isLoading, currentStreamUrl, isPlaying, "Couldn't open the downloaded file.")
        }
        isLoading.value = false
        return
    }

    val clean = detailResp.value
    // The adult check uses the title and the detail genres, plus lower-case substrings of
    // initialGenre.
    val forcedAdult = looksAdult(initialTitle, clean?.genres) ||
        initialGenre.contains("hentai") ||
        initialGenre.contains("adult") ||
        initialGenre.contains("midnight")

    // An explicit season and episode win, then the current state, then 1.
    val sNum = seasonNo?.toIntOrNull() ?: currentSeason.value.toIntOrNull() ?: 1
    val eNum = episodeNo?.toIntOrNull() ?: currentEpisode.value.toIntOrNull() ?: 1

    val isShownLocked = if (isSeries.value) {
        // Series episodes are free only when the season is at most 1 and the episode at most 2.
        // Example: S1 E2 is free; S1 E3 and S2 E1 are locked. Movies are not locked by this rule.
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

    // Without premium, the gate fails before any network call. The message names either the adult
    // rule or the season and episode.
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

    // On the main thread, where the player lives, whatever dispatcher the scope carries.
    scope.launch(Dispatchers.Main) {
        // The season and episode are passed as given, so they are null for movies.
        val result = repo.resolvePlay(sid, initialGenre, seasonNo, episodeNo)
        result.onSuccess { resolved ->
            if (needsPremium) {
                isPremiumContext.value = true
            }
            // One stream per resolution; the first stream of each resolution is kept.
            val streams = resolved.qualities.distinctBy { it.res }
            allCaptions.value = resolved.captions

            if (streams.isNotEmpty()) {
                // The quality chips show this deduplicated list.
                allQualities.value = streams
                // Selection order with a user pick: that resolution, then 720, then the highest.
                // Without a pick: 720, then 1080, then the highest. Example: streams of 480 and
                // 1080 give 1080 with no pick, and 480 when the user picked 480.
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
                // selectedQuality follows the chosen stream, so the resolution badge shows that
                // stream's resolution.
                selectedQuality.value = bestStream.res

                // Checked again using the series flag's current value. If a file is present now,
                // it plays locally while the quality list still holds the online streams.
                val offline = DownloadCenter.fileFor(
                    sid,
                    if (isSeries.value) currentSeason.value else null,
                    if (isSeries.value) currentEpisode.value else null
                )
                val playUrl = if (offline != null) {
                    android.net.Uri.fromFile(offline).toString()
                } else {
                    // The direct link is used first; the backup is whichever link was not used.
                    // Example: a null direct link and proxied link P give playUrl P and a null
                    // backup.
                    bestStream.direct ?: bestStream.proxied ?: ""
                }
                val backupUrl = if (offline != null) null else {
                    if (playUrl == bestStream.direct) bestStream.proxied else bestStream.direct
                }

                // These are written together before preparing, so the listener's fallback holder
                // matches the URL about to play, and triedFallback starts false for each new
                // stream.
                isOfflinePlayback.value = offline != null
                fallbackProxyUrl.value = backupUrl
                hasTriedFallback.value = false
                currentStreamUrl.value = playUrl

                // A blank URL skips preparing the player.
                if (playUrl.isNotBlank()) {
                    val builder = MediaItem.Builder().setUri(playUrl)
                    // The selected caption is attached as WebVTT with the default selection flag,
                    // and only when the index lies inside the caption list.
                    if (allCaptions.value.isNotEmpty() && selectedSubtitleIndex.value in 0 until allCaptions.value.size) {
                        val activeCap = allCaptions.value[selectedSubtitleIndex.value]
                        val subtitle = MediaItem.SubtitleConfiguration.Builder(android.net.Uri.parse(activeCap.url))
                            .setMimeType("text/vtt")
                            .setLanguage(activeCap.lang)
                            .setSelectionFlags(androidx.media3.common.C.SELECTION_FLAG_DEFAULT)
                            .build()
                        builder.setSubtitleConfigurations(listOf(subtitle))
                    }

                    // Resume follows the same 2 %–95 % rule as the offline path.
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
            // Loading ends here on success, also when no playable URL was set.
            isLoading.value = false
        }.onFailure { exc ->
            val msg = if (exc.isPremiumError() || exc is PremiumRequiredException || exc.cause is PremiumRequiredException) {
                "This episode needs Premium — upgrade in the app."
            } else {
                repo.friendlyError(exc)
            }
            failWith(player, error, isBuffering, isLoading, currentStreamUrl, isPlaying, msg)
            isLoading.value = false
        }
    }
}

/** Switch to another quality, preserving the playback position. */
internal fun switchQuality(
    player: ExoPlayer,
    userPickedRes: MutableState<Boolean>,
    selectedRes: MutableState<Int>,
    q: Quality,
) {
    // Marks the resolution as the user's pick, so later loadStream calls look for it first.
    userPickedRes.value = true
    selectedRes.value = q.res
    // Prefer the direct link, then the proxied one.
    val directUrl = q.direct ?: q.proxied ?: ""
    // A quality with neither link only updates the two states and leaves the player alone.
    if (directUrl.isNotBlank()) {
        // The position is read before the item is replaced, so playback continues from the same
        // point.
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
internal fun togglePlay(
    player: ExoPlayer, error: MutableState<String?>,
    isEpisode: MutableState<Boolean>, season: MutableState<String>,
    episode: MutableState<String>, prefs: AppDataStore, movieSlug: String,
    movieTitle: String, movieType: String, streamLoading: MutableState<Boolean>,
    scope: CoroutineScope, loading: MutableState<Boolean>, startSeason: String,
    startEpisode: String,
    isOfflinePlayback: MutableState<Boolean>,
    fallbackUrl: MutableState<String?>,
    triedFallback: MutableState<Boolean>,
    currentStreamUrl: MutableState<String?>,
    selectedRes: MutableState<Int>,
    availableQualities: MutableState<List<Quality>>,
    isBuffering: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    movieDetail: MutableState<MovieDetailResponse?>,
    repo: MovieRepository,
    captions: MutableState<List<Caption>>,
    userPickedRes: MutableState<Boolean>,
    activeCaptionIdx: MutableState<Int>,
) {
    // Exceptions from the player or from the load are swallowed.
    try {
        // fail clears the media items, so after an error the play button starts a fresh load
        // instead of resuming.
        if (player.currentMediaItem != null) {
            if (player.isPlaying) player.pause() else player.play()
        } else {
            // Nothing is loaded → explicitly (re)load the stream.
            error.value = null
            loadStream(
                prefs, movieSlug, player, movieTitle, movieType, streamLoading,
                scope, loading, error, startSeason, startEpisode,
                isEpisode, season, episode,
                isOfflinePlayback, fallbackUrl, triedFallback, currentStreamUrl,
                selectedRes, availableQualities, isBuffering,
                isPlaying, movieDetail, repo,
                captions, userPickedRes, activeCaptionIdx,
                seasonNo = if (isEpisode.value) season.value else null,
                episodeNo = if (isEpisode.value) episode.value else null,
            )
        }
    } catch (e: Exception) {
    }
}

/** Reset the failed state and re-fetch the stream from scratch. */
internal fun reloadStream(
    error: MutableState<String?>,
    triedFallback: MutableState<Boolean>,
    fallbackUrl: MutableState<String?>,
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
    loading: MutableState<Boolean>,
    startSeason: String,
    startEpisode: String,
    isOfflinePlayback: MutableState<Boolean>,
    currentStreamUrl: MutableState<String?>,
    selectedRes: MutableState<Int>,
    availableQualities: MutableState<List<Quality>>,
    isBuffering: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    movieDetail: MutableState<MovieDetailResponse?>,
    repo: MovieRepository,
    captions: MutableState<List<Caption>>,
    userPickedRes: MutableState<Boolean>,
    activeCaptionIdx: MutableState<Int>,
) {
    // Clears the same three values as the load effect, but keeps the subtitle index and the user's
    // quality pick for the new load.
    error.value = null
    triedFallback.value = false
    fallbackUrl.value = null
    loadStream(
        prefs, movieSlug, player, movieTitle, movieType, streamLoading,
        scope, loading, error, startSeason, startEpisode,
        isEpisode, season, episode,
        isOfflinePlayback, fallbackUrl, triedFallback, currentStreamUrl,
        selectedRes, availableQualities, isBuffering,
        isPlaying, movieDetail, repo,
        captions, userPickedRes, activeCaptionIdx,
        seasonNo = if (isEpisode.value) season.value else null,
        episodeNo = if (isEpisode.value) episode.value else null,
    )
}

/**
 * Relative seek. The duration comes from the mirrored state when positive, otherwise from the
 * player; when neither is known, only the lower bound of 0 applies. Example: position 55 000,
 * delta +10 000 and duration 60 000 seek to 60 000; position 5 000 and delta −10 000 seek to 0.
 * posMs is written at once.
 */
internal fun seekBy(
    player: ExoPlayer,
    playerDurOverride: MutableLongState,
    playerPos: MutableLongState,
    deltaMs: Long,
) {
    val dur = if (playerDurOverride.longValue > 0L) playerDurOverride.longValue else player.duration
    val target = (player.currentPosition + deltaMs).coerceIn(0L, if (dur > 0) dur else Long.MAX_VALUE)
    try {
        player.seekTo(target)
        playerPos.longValue = target
    } catch (e: Exception) {
    }
}

/**
 * Absolute seek that does nothing until a duration is known. The target stays at least 250 ms
 * before the end. Example: ms 90 000 with duration 60 000 seeks to 59 750; −5 000 seeks to 0.
 */
internal fun seekToMs(
    player: ExoPlayer,
    playerDurOverride: MutableLongState,
    playerPos: MutableLongState,
    ms: Long,
) {
    val dur = if (playerDurOverride.longValue > 0L) playerDurOverride.longValue else player.duration
    if (dur <= 0L) return
    val target = ms.coerceIn(0L, dur - 250L)
    try {
        player.seekTo(target)
        playerPos.longValue = target
    } catch (e: Exception) {
    }
}

/** Set the player speed and remember it. */
internal fun changeSpeed(player: ExoPlayer, speed: MutableState<Float>, value: Float) {
    // The state is set first, so the speed label changes even if the player call throws.
    speed.value = value
    try {
        player.setPlaybackSpeed(value)
    } catch (e: Exception) {
    }
}

/**
 * Null when the service cannot be cast to AudioManager.
 */
private fun audioManager(context: Context) =
    context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

internal fun volumeFrac(context: Context): Float {
    // Returns 0.5 without an audio manager. The maximum is at least 1, so the division is never by
    // zero. Example: volume 6 of 15 gives 0.4.
    val am = audioManager(context) ?: return 0.5f
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    return am.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
}

internal fun setVolumeFrac(context: Context, frac: Float) {
    // The fraction is clamped to [0, 1] and truncated to a whole volume step. Example: 0.5 with a
    // maximum of 15 gives 7. Flags of 0 mean no system volume UI is shown.
    val am = audioManager(context) ?: return
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    am.setStreamVolume(
        AudioManager.STREAM_MUSIC,
        (frac.coerceIn(0f, 1f) * max).toInt(),
        0,
    )
}

/**
 * Reads the window's brightness override, not the system brightness setting.
 */
internal fun brightnessFrac(activity: Activity?): Float {
    val lp = activity?.window?.attributes ?: return 0.5f
    val b = lp.screenBrightness
    return if (b >= 0f) b else 0.5f   // negative = "use system/auto" → show neutral
}

internal fun setBrightness(activity: Activity?, frac: Float) {
    val window = activity?.window ?: return
    // The attributes are assigned back through window.attributes so the window applies the new
    // brightness.
    val lp = window.attributes
    lp.screenBrightness = frac.coerceIn(0.05f, 1f)   // 0.05 floor so screen never fully blacks out
    window.attributes = lp
}

/** Show the swipe chip briefly, then clear it unless it was replaced meanwhile. */
internal fun flashSwipe(
    scope: CoroutineScope,
    swipeFlash: MutableState<String?>,
    text: String,
) {
    // The delayed clear compares texts, so a newer flash within 800 ms keeps its own full 800 ms.
    // Example: "A" and then "B" 300 ms later; the first clear sees "B" and does nothing.
    swipeFlash.value = text
    scope.launch {
        delay(800)
        if (swipeFlash.value == text) swipeFlash.value = null
    }
}

/** Show the controls, resetting the auto-hide timer. */
internal fun poke(controlsVisible: MutableState<Boolean>, lastPokeMs: MutableLongState) {
    // Sets both the visibility and the interaction time, so the auto-hide loop waits another 6 s.
    controlsVisible.value = true
    lastPokeMs.longValue = System.currentTimeMillis()
}

internal fun toggleWatchlist(
    prefs: AppDataStore, slug: String, title: String, type: String,
    movieDetail: MutableState<MovieDetailResponse?>,
    playingSeason: MutableState<String>,
    playingEpisode: MutableState<String>,
    watchlisted: MutableState<Boolean>,
    toastMsg: MutableState<String?>,
) {
    val d = movieDetail.value
    // No poster in the details → pull the poster we cached when this item was downloaded.
    val poster = d?.poster
        ?: prefs.offlineMeta(slug, playingSeason.value, playingEpisode.value)?.poster.orEmpty()
    // The store's return value becomes the new flag and decides the toast text.
    watchlisted.value = prefs.toggleWatchlist(
        SavedMovie(
            sid = slug, title = title, dp = type,
            poster = poster, year = d?.year ?: "",
        )
    )
    toast(toastMsg, if (watchlisted.value) "Saved to Watchlist" else "Removed from Watchlist")
}

internal fun downloadOffline(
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
    userPickedRes: MutableState<Boolean>,
    availableQualities: MutableState<List<Quality>>,
    selectedRes: MutableState<Int>,
    streamUrl: MutableState<String?>,
    ctx: Context,
    pendingDownload: MutableState<PendingDownload?>,
) {
    // Adult content needs VIP to download.
    val detailTitle = movieDetail.value?.title ?: title
    // Same adult test as loadStream. Without VIP it shows a toast and calls onVip instead of
    // downloading.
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
    // Example: S1 E2 is free; S1 E3 and S2 E1 need VIP. Movies pass because isEpisode is false.
    val freeFirstTwo = sNum <= 1 && eNum <= 2
    val episodePaid = isEpisode.value && !freeFirstTwo
    if (episodePaid && !isVip.value) {
        toast(toastMsg, "S${playingSeason.value} E${playingEpisode.value} requires VIP to download")
        onVip()
        return
    }

    // When the user picked a quality, download exactly that resolution.
    val picked = if (userPickedRes.value)
        // The fallback below tries the same match, so the wanted resolution is tried first whether
        // or not userPickedRes is set.
        availableQualities.value.firstOrNull { it.res == selectedRes.value }
    else null
    // Otherwise fall back to the wanted resolution, then the best one available.
    val downloadQuality = picked
        ?: availableQualities.value.firstOrNull { it.res == selectedRes.value }
        ?: availableQualities.value.maxByOrNull { it.res }
        ?: availableQualities.value.firstOrNull()
    // Resolution used for the label and the metadata; with no qualities at all, the selected
    // resolution is used.
    val pickedRes = downloadQuality?.res ?: selectedRes.value
    // Blank links count as absent, so the next candidate in the chain is tried.
    val directUrl = downloadQuality?.direct?.takeIf { it.isNotBlank() }
    val proxiedUrl = downloadQuality?.proxied?.takeIf { it.isNotBlank() }
    // Direct link first, then the proxied one, then the link currently playing; local paths are skipped.
    val candidate = directUrl ?: proxiedUrl ?: streamUrl.value
    // When there is no usable link, or the link starts with "/", only a toast is shown and nothing
    // is queued.
    if (candidate.isNullOrBlank() || candidate.startsWith("/")) {
        toast(toastMsg, "Play or load this episode before downloading")
    } else {
        fun start() {
            // The proxied link is kept as a fallback when it differs from the download url.
            val fallback = proxiedUrl?.takeIf { it != candidate }
            // The fallback link is kept only when it differs from the download link.
            val meta = OfflineMeta(
                sid = movieSlug,
                title = movieDetail.value?.title?.ifBlank { title } ?: title,
                se = if (isEpisode.value) playingSeason.value else null,
                ep = if (isEpisode.value) playingEpisode.value else null,
                poster = movieDetail.value?.poster,
                url = candidate,
                fallbackUrl = fallback,
                dp = type.takeIf { it.isNotBlank() },
                res = pickedRes,
            )
            // Queued right away. For series the toast names the season and episode.
            DownloadCenter.enqueue(meta, candidate)
            val msg = if (isEpisode.value)
                "Downloading S${playingSeason.value} E${playingEpisode.value} (${pickedRes}p)"
            else "Downloading ${pickedRes}p for offline"
            toast(toastMsg, msg)
        }
        // Only permissions not yet granted are requested. With none missing, the download starts
        // at once.
        val needed = PermissionHelper.requiredPermissions()
            .filter { ctx.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
        if (needed.isEmpty()) {
            start()
        } else if (activity != null && PermissionHelper.anyPermanentlyDenied(activity, needed)) {
            // Already denied with "don't ask again" → the system dialog is dead; send to settings.
            toast(toastMsg, "Enable storage access in Settings to save downloads")
            // Opens the app settings after the toast; nothing is parked or queued.
            PermissionHelper.openAppSettings(activity)
        } else {
            // Keep the download pending while the permission dialog is shown.
            pendingDownload.value = PendingDownload(
                OfflineMeta(
                    sid = movieSlug,
                    title = movieDetail.value?.title?.ifBlank { title } ?: title,
                    se = if (isEpisode.value) playingSeason.value else null,
                    ep = if (isEpisode.value) playingEpisode.value else null,
                    poster = movieDetail.value?.poster,
                    url = candidate,
                    fallbackUrl = proxiedUrl?.takeIf { it != candidate },
                    dp = type.takeIf { it.isNotBlank() },
                    res = pickedRes,
                ),
                candidate,
            )
            // The request is recorded through PermissionHelper before the dialog opens. The
            // launcher callback in WatchScreen then enqueues the parked download only if every
            // permission is granted.
            activity?.let { PermissionHelper.markAsked(it, needed) }
            permissionLauncher.launch(needed.toTypedArray())
        }
    }
}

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
        // Clears the same three values that the top-level reloadStream clears again. The call
        // below resolves to the top-level function because it takes arguments.
        error.value = null
        triedFallback.value = false
        fallbackUrl.value = null
        reloadStream(
            error, triedFallback, fallbackUrl, isSeries, currentSeason, currentEpisode, appDataStore, sid, exoPlayer,
            resolvedTitle, dp, isPremiumUser, scope, loading, startSeason, startEpisode, isOfflinePlayback, currentStreamUrl,
            selectedRes, qualities, isBuffering, isPlaying, detailData, repository, captions, userPickedRes, selectedSubIndex,
        )
    }

    Box(modifier.background(Color.Black)) {
        // Native player surface with its controller off; the overlays below own all input.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = exoPlayer
                    useController = false
                    isClickable = false
                    isFocusable = false
                    isFocusableInTouchMode = false
                    resizeMode = fitModeToResizeMode(fitMode.value)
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
            playerViewRef.value?.resizeMode = fitModeToResizeMode(fitMode.value)
        }

        // The gesture layer exists only without an error and outside PiP, so taps on the error
        // overlay reach the retry button.
        if (error.value == null && !isInPip) {
            // Gesture layer: taps, double-tap seek, horizontal scrub and vertical swipes
            Box(
                Modifier.fillMaxSize().testTag("watch-surface")
                    .pointerInput(Unit) {
                        // Because onDoubleTap is set, a single tap waits for the double-tap
                        // timeout before onTap runs.
                        detectTapGestures(
                            onDoubleTap = PlayerDoubleTapSeek(this, scope, locked, dblSeek, exoPlayer, durMs, posMs, seekFlash),
                            onTap = PlayerTapToggle(locked, controlsVisible, interactedAt),
                        )
                    }
                    .pointerInput(Unit) {
                        // This state lives in the pointerInput block. That block is keyed on Unit,
                        // so it outlives single gestures, and anchorX is set on every drag start.
                        val anchorX = Ref.FloatRef()
                        // Each pointerInput is keyed on Unit and never restarts. The handlers
                        // receive holders, so they read the current values.
                        detectHorizontalDragGestures(
                            onDragStart = PlayerSwipeSeekStart(anchorX, exoPlayer, locked, durMs, swipeMode, swipeAnchorMs, scrubMs, interactedAt),
                            onDragEnd = PlayerSwipeSeekEnd(swipeMode, scrubMs, exoPlayer, durMs, posMs),
                            onDragCancel = PlayerSwipeSeekCancel(scrubMs, swipeMode),
                            onHorizontalDrag = PlayerSwipeSeekDrag(this, anchorX, swipeMode, durMs, swipeAnchorMs, scrubMs, scope, swipeFlash, interactedAt),
                        )
                    }
                    .pointerInput(Unit) {
                        // Refs shared by the start and drag callbacks of one vertical drag.
                        val startX = Ref.FloatRef()
                        val accDy = Ref.FloatRef()
                        val pullFired = Ref.BooleanRef()
                        detectVerticalDragGestures(
                            onDragStart = PlayerGestureStart(this, startX, accDy, pullFired, locked, swipeMode, activity, context, swipeAnchorVal, interactedAt),
                            onDragEnd = PlayerGestureEnd(swipeMode),
                            onDragCancel = PlayerGestureCancel(swipeMode),
                            onVerticalDrag = WatchScreenPointerInput(
                                locked, swipeMode, swipeAnchorVal, accDy, pullFired, toastMsg, error, triedFallback, fallbackUrl, isSeries,
                                currentSeason, currentEpisode, appDataStore, sid, exoPlayer, resolvedTitle, dp, isPremiumUser, scope, loading,
                                startSeason, startEpisode, isOfflinePlayback, currentStreamUrl, selectedRes, qualities, isBuffering, isPlaying,
                                detailData, repository, captions, userPickedRes, selectedSubIndex, activity, context, swipeFlash, interactedAt,
                                this, startX,
                            ),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While locked, the gesture box shows only the unlock chip; tapping it unlocks the
                // controls, shows them and posts a toast.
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
                // During the first load "Connecting to CDN…" shows; after that, buffering shows
                // the polled percentage.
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
                        // The Subscribe button appears for any message that contains "Premium";
                        // each of the three premium messages from loadStream contains that word.
                        if (error.value?.contains("Premium", ignoreCase = true) == true) {
                            Spacer(Modifier.height(14.dp))
                            Button(
                                onClick = WatchScreenOpenSubscription(onOpenSubscription),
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
            // Dismiss and Cancel only close the dialog. Delete goes through DeleteOfflineAction
            // with the current season and episode.
            AlertDialog(
                onDismissRequest = CloseDeleteDialogAction(confirmDeleteOffline),
                confirmButton = {
                    TextButton(onClick = DeleteOfflineAction(sid, isSeries, currentSeason, currentEpisode, confirmDeleteOffline, toastMsg)) { Text("Delete") }
                },
                dismissButton = {
                    TextButton(onClick = CloseDeleteDialogAction(confirmDeleteOffline)) { Text("Cancel") }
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
        // The bottom bar fades in and out over 180 ms and draws above the other layers with zIndex
        // 2.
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
                    // Previous needs an episode number above 1. Next needs a number below the
                    // current season's maxEp, which defaults to 1 when there are no details, so
                    // Next stays disabled until the seasons are known. Example: episode "3" with
                    // maxEp 10 enables both.
                    val canPrev = isSeries.value && currentEpisode.value.toIntOrNull()?.let { it > 1 } == true
                    val canNext = isSeries.value && run {
                        val maxEp = detailData.value?.seasons
                            ?.firstOrNull { it.n.toString() == currentSeason.value }?.maxEp ?: 1
                        (currentEpisode.value.toIntOrNull() ?: 1) < maxEp
                    }
                    IconButton(
                        onClick = PreviousEpisodeAction(canPrev, currentEpisode, interactedAt),
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            Icons.Default.SkipPrevious, "Previous",
                            tint = if (canPrev) Color.White else Color.White.copy(alpha = 0.3f),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // The play button gets every holder that togglePlay needs for a reload when
                    // nothing is loaded.
                    Box(
                        Modifier.size(48.dp).clip(CircleShape).background(brandAccent)
                            .clickable(onClick = TogglePlayAction(
                                exoPlayer, error, isSeries, currentSeason, currentEpisode, appDataStore, sid, resolvedTitle, dp,
                                isPremiumUser, scope, loading, startSeason, startEpisode, isOfflinePlayback, fallbackUrl, triedFallback,
                                currentStreamUrl, selectedRes, qualities, isBuffering, isPlaying, detailData, repository, captions,
                                userPickedRes, selectedSubIndex, interactedAt,
                            )),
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
                        onClick = NextEpisodeAction(canNext, currentEpisode, interactedAt),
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
                    content = WatchScreenLazyRowBuilder(
                        fitMode, playerMenu, interactedAt, playbackSpeed, langOptions, audioTrack, selectedSubIndex, sleepAtMs, repeatMode, toastMsg,
                    ),
                )
                Spacer(Modifier.height(8.dp))
                // Position and duration
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Shows the scrub position while dragging, and "--:--" until a duration is
                    // known.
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
                    Modifier.fillMaxWidth().height(22.dp).testTag("watch-progress")
                        .pointerInput(Unit) { detectScrubDrag(locked, exoPlayer, durMs, scrubMs, posMs) }
                        .pointerInput(Unit) { detectPlayerTaps(exoPlayer, locked, durMs, posMs) },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    WatchProgressBar(durMs, scrubMs, posMs, bufMs)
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
                        .clickable(onClick = FullscreenBackAction(isFullscreen, onBack, activity, fullscreen)),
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
                            .clickable(onClick = ToggleFullscreenAction(isFullscreen, activity, fullscreen)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                            "Fullscreen",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White,
                        )
                    }
                    // The cast button needs cast support and a finished load without an error.
                    if (castReady && !loading.value && error.value == null) {
                        Box(
                            Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                                .clickable(onClick = ShowCastPickerAction(showCastPicker)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Default.Cast, "Cast to TV", modifier = Modifier.size(16.dp), tint = Color.White)
                        }
                    }
                    // The PiP button needs API 26 or later, plus a finished load without an error.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !loading.value && error.value == null) {
                        Box(
                            Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                                .clickable(onClick = EnterPipAction(activity, interactedAt)),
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
                            .clickable(onClick = ToggleLockAction(locked, controlsVisible, interactedAt)),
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
                            ResolutionLabel(selectedRes)
                        }
                    }
                }
            }
        }

        // Player menu dialog for aspect, subtitles, audio, speed and sleep timer
        val menu = playerMenu.value
        // Nothing is drawn in PiP, so the menu dialog is also left out there.
        if (menu != null && !isInPip) {
            val options: List<Pair<String, String>>
            val selected: String
            // Each branch assigns options and selected before it yields the title, so both vals
            // are set exactly once.
            val title = when (menu) {
                "aspect" -> {
                    options = listOf("fit" to "Fit", "fill" to "Fill", "zoom" to "Zoom")
                    selected = fitMode.value
                    "Screen fit"
                }
                "subs" -> {
                    // Subtitle options are "-1" for Off plus one per caption. Names use lan, then
                    // lang, then "Track n". Example: a caption at index 0 with both blank shows
                    // "Track 1".
                    options = listOf("-1" to "Off") + captions.value.mapIndexed { i, caption ->
                        val name = caption.lan.ifBlank { caption.lang }.ifBlank { "Track ${i + 1}" }
                        i.toString() to name
                    }
                    selected = selectedSubIndex.value.toString()
                    "Subtitles"
                }
                "audio" -> {
                    // "all", plus the same caption languages that the portrait chips list.
                    options = listOf("all" to "All audio") + langOptions.map { it to it }
                    selected = audioTrack.value
                    "Audio track"
                }
                "speed" -> {
                    options = listOf("0.5", "0.75", "1", "1.25", "1.5", "2").map { it to "${it}x" }
                    // The float text loses a trailing ".0": 1f gives "1" and 1.25f gives "1.25",
                    // matching the option values.
                    selected = playbackSpeed.value.toString().removeSuffix(".0")
                    "Playback speed"
                }
                else -> {
                    // Sleep options in minutes; "0" is Off.
                    options = listOf("0", "10", "20", "30", "45", "60").map {
                        it to if (it == "0") "Off" else "$it min"
                    }
                    selected = sleepMinutes.value.toString()
                    "Sleep timer"
                }
            }
            // A row tap calls onPick and then onDismiss, and both set the menu key to null.
            PlayerMenuDialog(
                title,
                options,
                selected,
                { playerMenu.value = null },
                { v ->
                    when (menu) {
                        "aspect" -> {
                            // The fit mode is saved to the store, so the next screen starts with
                            // it.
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
                            // Minutes become a deadline. Example: 45 gives now + 2 700 000 ms. 0,
                            // or a value that does not parse, sets the deadline to null, which
                            // stops the timer effect.
                            val minutes = v.toIntOrNull() ?: 0
                            sleepMinutes.value = minutes
                            sleepAtMs.value = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else null
                            if (minutes > 0) {
                                toast(toastMsg, "Sleep in $minutes min")
                            }
                        }
                        "speed" -> changeSpeed(exoPlayer, playbackSpeed, v.toFloatOrNull() ?: 1f)
                    }
                    // Any pick closes the menu and counts as an interaction for the auto-hide
                    // timer.
                    playerMenu.value = null
                    interactedAt.longValue = System.currentTimeMillis()
                },
            )
        }
    }
}

// Top-level helpers for the watch screen: time formatting, resize-mode mapping,
// adult-content detection and small state setters and getters.

/** Formats a position in milliseconds as h:mm:ss, or m:ss when under an hour. */
internal fun fmtMs(ms: Long): String {
    // Input of 0 or less returns "0:00". Example: 3 725 000 gives "1:02:05"; 65 000 gives "1:05".
    if (ms <= 0L) return "0:00"
    val h = ms / 3_600_000
    val m = (ms % 3_600_000) / 60_000
    val s = (ms % 60_000) / 1_000
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** Map user fit-mode pref to AspectRatioFrameLayout resize mode. */
internal fun fitModeToResizeMode(mode: String): Int = when (mode) {
    "fill" -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
    "zoom" -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    else -> androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
}

/** Heuristic adult-content check from title and genre; a blank title also counts as adult. */
internal fun looksAdult(title: String?, genre: String?): Boolean {
    // Plain substring tests on lower-cased text; the title and the genre are checked against the
    // same keyword list. Example: genre "Erotic Drama" is flagged.
    val t = (title ?: "").lowercase()
    val g = (genre ?: "").lowercase()
    val kw = listOf(
        "porn", "xxx", "hentai", "uncensored", "onlyfans", "nude",
        "naked", "nsfw", "erotic", "erotica", "sextape", "ecchi",
        "camgirl", "18+", "blowjob", "orgasm", "masturbat",
        "fetish", "bdsm", "incest", "slut", "whore", "lust",
        "stripper", "playboy", "threesome", "gangbang"
    )
    if (kw.any { t.contains(it) }) return true
    if (kw.any { g.contains(it) }) return true
    val exact = t.trim()
    // A blank title, "18+", or exactly "adult" also counts.
    return exact.isEmpty() || exact == "18+" || exact == "adult"
}

/**
 * One-line setters; each stores v into the holder it is given.
 */
private fun setDetail(s: androidx.compose.runtime.MutableState<MovieDetailResponse?>, v: MovieDetailResponse?) { s.value = v }
private fun setQualities(s: androidx.compose.runtime.MutableState<List<Quality>>, v: List<Quality>) { s.value = v }
private fun setCaptions(s: androidx.compose.runtime.MutableState<List<Caption>>, v: List<Caption>) { s.value = v }
private fun setText19(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun setText22(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }

private fun setTimeValue43(s: androidx.compose.runtime.MutableLongState, v: Long) { s.longValue = v }
private fun setTimeValue46(s: androidx.compose.runtime.MutableLongState, v: Long) { s.longValue = v }
private fun setTimeValue49(s: androidx.compose.runtime.MutableLongState, v: Long) { s.longValue = v }
private fun setNullableLong52(s: androidx.compose.runtime.MutableState<Long?>, v: Long?) { s.value = v }

private fun setText55(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
private fun setText61(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
private fun setText67(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
private fun setText70(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }

private fun setNullableLong73(s: androidx.compose.runtime.MutableState<Long?>, v: Long?) { s.value = v }
private fun setText79(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }

private fun setTimeValue82(s: androidx.compose.runtime.MutableLongState, v: Long) { s.longValue = v }
private fun setText88(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }

private fun setPlayerView(s: androidx.compose.runtime.MutableState<androidx.media3.ui.PlayerView?>, v: androidx.media3.ui.PlayerView?) { s.value = v }

private fun setTimeValue103(s: androidx.compose.runtime.MutableLongState, v: Long) { s.longValue = v }
private fun setText106(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }

private fun setText110(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
private fun setText114(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
private fun setPendingDownload(s: androidx.compose.runtime.MutableState<PendingDownload?>, v: PendingDownload?) {
    s.value = v
}

private fun setCastTargets(s: androidx.compose.runtime.MutableState<List<CastTarget>>, v: List<CastTarget>) {
    s.value = v
}

private fun setText152(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }

private fun setText155(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }

private fun setMovieItems(s: androidx.compose.runtime.MutableState<List<MovieItem>>, v: List<MovieItem>) { s.value = v }
private fun setText161(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }
/**
 * The readers return the holder's current value.
 */
private fun getOfflineEntries(state: State<List<OfflineEntry>>): List<OfflineEntry> = state.value
private fun getOfflineEntry(state: State<OfflineEntry?>): OfflineEntry? = state.value

// State readers and writers for the watch screen, plus helpers for failure
// handling, subtitle and audio track switching, fullscreen toggling, offline
// file lookup and premium-error detection.

private fun isControlsShown(state: MutableState<Boolean>): Boolean = state.value
/**
 * Readers and writers come in pairs; each one only reads or replaces the value of the holder it is
 * given.
 */
private fun setControlsShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBuffering(state: MutableState<Boolean>): Boolean = state.value
private fun setBuffering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isErrorVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setErrorVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedQualityIndexOf(state: MutableState<Int>): Int = state.value
private fun setSelectedQualityIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun titleOf(state: MutableState<String>): String = state.value
private fun setSeeking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun episodeLabelOf(state: MutableState<String>): String = state.value
private fun selectedSpeedIndexOf(state: MutableState<Int>): Int = state.value
private fun setSelectedSpeedIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun statusTextOf(state: MutableState<String>): String = state.value
private fun playerViewOf(state: MutableState<PlayerView?>): PlayerView? = state.value
private fun setCastOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDownloading(state: MutableState<Boolean>): Boolean = state.value
private fun downloadedBytesOf(state: MutableLongState): Long = state.longValue
private fun subtitleTitleOf(state: MutableState<String>): String = state.value
private fun setOfflineMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCastingAvailable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setVolume(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun isFullscreenFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFullscreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pendingDownloadOf(state: MutableState<PendingDownload?>): PendingDownload? = state.value
private fun castTargetsOf(state: MutableState<List<CastTarget>>): List<CastTarget> = state.value
private fun moviesOf(state: MutableState<List<MovieItem>>): List<MovieItem> = state.value
private fun toastMessageOf(state: MutableState<String?>): String? = state.value

/**
 * Shared failure path: shows the message, stops the spinner, clears the URL, stops and empties the
 * player, and marks it as not playing.
 */
private fun fail(
    player: ExoPlayer,
    message: String,
    errorMessage: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    streamUrl: MutableState<String?>,
    isPlaying: MutableState<Boolean>
) {
    errorMessage.value = message
    isBuffering.value = false
    isLoading.value = false
    // streamUrl holds the direct video URL that reloadWithSubtitle reloads from, so clearing it
    // makes later subtitle or audio switches return early.
    streamUrl.value = null

    try {
        // Player errors here are ignored, so the states below are still updated. An empty playlist
        // makes togglePlay reload instead of resuming.
        player.stop()
        player.clearMediaItems()
    } catch (_: Exception) {

    }

    isPlaying.value = false
}

private fun reloadWithSubtitle(
    player: ExoPlayer,
    streamUrl: MutableState<String?>,
    selectedSubtitleIndex: MutableState<Int>,
    captions: MutableState<List<Caption>>,
    index: Int
) {
    val directVideoUrl = streamUrl.value
    // Nothing happens without a loaded URL, including after fail.
    if (directVideoUrl.isNullOrBlank()) return

    // The position and play-when-ready are kept across the rebuild, so a paused video stays
    // paused.
    val currentPosition = player.currentPosition
    val wasPlaying = player.playWhenReady
    selectedSubtitleIndex.value = index

    val mediaItemBuilder = MediaItem.Builder()
        .setUri(directVideoUrl)

    // An out-of-range index such as -1 rebuilds the item without a subtitle. The language uses
    // lang and falls back to lan.
    if (index in captions.value.indices) {
        val caption = captions.value[index]
        mediaItemBuilder.setSubtitleConfigurations(
            listOf(
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(caption.url))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setLanguage(caption.lang.ifBlank { caption.lan })
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            )
        )
    }

    player.setMediaItem(mediaItemBuilder.build(), currentPosition)
    player.prepare()
    player.playWhenReady = wasPlaying
}

private fun selectAudioTrack(
    selectedAudioTrack: MutableState<String>,
    captions: MutableState<List<Caption>>,
    player: ExoPlayer,
    streamUrl: MutableState<String?>,
    selectedSubtitleIndex: MutableState<Int>,
    language: String
) {
    selectedAudioTrack.value = language
    // The first caption whose lan (or lang, when lan is blank) equals the language, or -1 when
    // none matches; "all" always uses -1. Example: "fr" with captions en and fr reloads with index
    // 1.
    val captionIndex =
        captions.value.indexOfFirst { (it.lan.ifBlank { it.lang }) == language }.takeIf { it >= 0 }
            ?: -1
    reloadWithSubtitle(player, streamUrl, selectedSubtitleIndex, captions, if (language == "all") -1 else captionIndex)
}

private fun showToast(toastMessage: MutableState<String?>, message: String) {
    toastMessage.value = message
}

internal fun setFullscreen(
    activity: Activity?,
    isFullscreen: MutableState<Boolean>,
    enabled: Boolean
) {
    // The flag is set first, then the orientation: sensor landscape when entering, portrait when
    // leaving, so leaving fullscreen also forces portrait on a rotated device.
    isFullscreen.value = enabled
    try {
        activity?.requestedOrientation = if (enabled) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The bars are hidden when entering and shown when leaving; the swipe behaviour can reveal
        // them briefly while hidden. Window errors are ignored.
        activity?.window?.let { window ->
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (enabled) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    } catch (_: Exception) {
    }
}

/**
 * The start season and episode arguments only gate the lookup; the current values are what is
 * passed. With start season "1", a movie and current season "2", the file is looked up for "2".
 */
private fun offlineFile(
    id: String,
    startSeason: String?,
    startEpisode: String?,
    isSeries: MutableState<Boolean>,
    currentSeason: MutableState<String>,
    currentEpisode: MutableState<String>
): File? = DownloadCenter.fileFor(
    id,
    if (isSeries.value || !startSeason.isNullOrBlank()) currentSeason.value else null,
    if (isSeries.value || !startEpisode.isNullOrBlank()) currentEpisode.value else null
)

private fun Throwable?.isPremiumError(): Boolean {

    // Walks the cause chain; a 403 HttpException at any depth counts. A null receiver gives false.
    // Java's getCause returns null for a self-cause, so the loop ends.
    var current = this
    while (current != null) {
        if (current is HttpException && current.code() == 403) return true
        current = current.cause
    }
    return false
}

/**
 * Download hand-off. Adult titles and series episodes past S1 E2 need VIP.
 * Opens the Telegram bot with a `dl_<id>` (or `dl_<id>--s<season>e<episode>`) start link,
 * first in the Telegram app, then with any app that handles the link, and
 * falls back to the system download manager if even that fails.
 */
internal fun handoffDownload(
    title: String,
    dp: String,
    isVip: MutableState<Boolean>,
    onVipRequired: () -> Unit,
    sid: String,
    context: Context,
    detail: MutableState<MovieDetailResponse?>,
    toastState: MutableState<String?>,
    season: MutableState<String>,
    episode: MutableState<String>,
    isSeries: MutableState<Boolean>,
    qualities: MutableState<List<Quality>>,
    selectedRes: MutableState<Int>,
    streamUrl: MutableState<String?>
) {
    // The adult gate uses the same tests as loadStream, with the detail title when there is one.
    val movieTitle = detail.value?.title ?: title
    if ((looksAdult(movieTitle, detail.value?.genres) ||
            dp.contains("hentai") || dp.contains("adult") || dp.contains("midnight")) && !isVip.value
    ) {
        toast(toastState, "Midnight 18+ & Hentai require VIP Membership")
        onVipRequired()
        return
    }
    val seasonNo = season.value.toIntOrNull() ?: 1
    val episodeNo = episode.value.toIntOrNull() ?: 1
    // Only the first two episodes of season 1 are free.
    val isFreeEpisode = seasonNo <= 1 && episodeNo <= 2
    // Without VIP, series episodes beyond the two free ones show a toast and call onVipRequired.
    if (isSeries.value && !isFreeEpisode && !isVip.value) {
        toast(toastState, "S${season.value} E${episode.value} requires VIP")
        onVipRequired()
        return
    }
    // The key is sid when dp is blank or starts with "movies/", otherwise dp. Characters other
    // than letters, digits, "_" and "-" become "_", then the key is cut to 48 characters. Example:
    // dp "series/abc def" gives "series_abc_def"; for S1 E3 the payload is
    // "dl_series_abc_def--s1e3".
    val key = if (dp.isBlank() || dp.startsWith("movies/")) sid else dp
    val safeKey = Regex("[^a-zA-Z0-9_-]").replace(key, "_").take(48)
    val payload = if (isSeries.value) "dl_$safeKey--s${season.value}e${episode.value}" else "dl_$safeKey"
    val botUrl = "https://t.me/filmboxbot?start=$payload"
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(botUrl))
        // The first attempt is limited to the Telegram app package. If starting it throws, the
        // link is opened with any handler, and only if that also throws does the download manager
        // run.
        intent.setPackage("org.telegram.messenger")
        context.startActivity(intent)
    } catch (e: Exception) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(botUrl)))
        } catch (e1: Exception) {
            // Uses the selected quality, or else the first one; the link is the direct one, then
            // the proxied one, then the current stream URL. A null link does nothing.
            val quality = qualities.value.firstOrNull { it.res == selectedRes.value } ?: qualities.value.firstOrNull()
            val url = quality?.direct ?: quality?.proxied ?: streamUrl.value
            if (url != null) {
                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // Characters other than letters, digits, "." and "-" in the title become "_".
                // Example: "My Film: 2" at 720 gives "My_Film__2_720p.mp4" in the public Downloads
                // folder.
                val fileName = Regex("[^a-zA-Z0-9.-]").replace(title, "_") + "_" + selectedRes.value + "p.mp4"
                manager.enqueue(
                    DownloadManager.Request(Uri.parse(url))
                        .setTitle(title)
                        .setDescription("FilmBox ${selectedRes.value} p")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                )
                toast(toastState, "Downloading $fileName")
            }
        }
    }
}

/**
 * Form encoding, so spaces become "+". Example: "Red Moon" gives "Red+Moon".
 */
private fun shareMovieEnc(s: String): String =
    URLEncoder.encode(s, StandardCharsets.UTF_8.toString())

internal fun shareMovie(
    title: String,
    dp: String,
    sid: String,
    context: Context,
    fallbackTitle: String,
    isSeries: MutableState<Boolean>,
    season: MutableState<String>,
    episode: MutableState<String>
) {
    val movieTitle = title.ifBlank { fallbackTitle.ifBlank { "Movie" } }
    // dp uses the same numeric-id rule as the detail load. The season and episode are added only
    // for a series with a non-blank season.
    val deepLink = "https://filmbox.example/watch?" +
        "sid=" + shareMovieEnc(sid) +
        "&dp=" + shareMovieEnc(dp.ifBlank { if (sid.isNotBlank() && sid.all { c -> c.isDigit() }) "movies/$sid" else "" }) +
        "&title=" + shareMovieEnc(movieTitle) +
        (if (isSeries.value && season.value.isNotBlank()) "&se=" + shareMovieEnc(season.value) + "&ep=" + shareMovieEnc(episode.value) else "")
    // Numeric sids get a start parameter, joined with "_" for series, for example "dl_123_1_3";
    // other sids get the bot link without one.
    val botLink = if (sid.isNotBlank() && sid.all { it.isDigit() }) 
            if (isSeries.value) "https://t.me/filmboxbot?start=dl_${sid}_${season.value}_${episode.value}" else "https://t.me/filmboxbot?start=dl_$sid"
        else "https://t.me/filmboxbot"
    val shareText = "🎬 Watch \"$movieTitle${if (isSeries.value && season.value.isNotBlank()) " (S${season.value}:E${episode.value})" else ""}\" on FilmBox!\n\n▶ Open in App: $deepLink\n✈ Telegram Bot: $botLink\n\nDownload FilmBox: https://filmbox.example"
    // A plain-text send; the chooser title names the movie.
    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_SUBJECT, "$movieTitle on FilmBox")
        putExtra(Intent.EXTRA_TEXT, shareText)
        type = "text/plain"
    }
    context.startActivity(Intent.createChooser(shareIntent, """Share "$movieTitle""""))
}

@Composable
internal fun VlcPill(text: String, active: Boolean, onClick: () -> Unit) {
    // An active pill uses the accent colour with black text; an inactive one uses translucent
    // black with white text.
    val baseBg = if (active) brandAccent else Color.Black.copy(alpha = 0.55f)
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = baseBg
    ) {
        Text(
            text = text,
            color = if (active) Color.Black else Color.White,
            fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}

@Composable
private fun PlayerMenuDialog(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF141A23)
        ) {
            // The dialog content has a fixed width of 320 dp.
            Column(modifier = Modifier.padding(20.dp).width(320.dp)) {
                Text(title, color = Color.White, fontSize = 16.sp, fontFamily = outfitFontFamily)
                Spacer(Modifier.height(12.dp))
                // Each row marks the option whose value equals selected. A tap calls onPick and
                // then onDismiss. Dividers are drawn between rows only.
                options.forEachIndexed { idx, (value, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onPick(value); onDismiss() }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            if (value == selected) "● " else "○ ",
                            color = brandAccent, fontFamily = outfitFontFamily
                        )
                        Text(label, color = Color.White, fontFamily = outfitFontFamily)
                    }
                    if (idx != options.lastIndex) HorizontalDivider(color = Color(0xFF444444))
                }
            }
        }
    }
}

/**
 * Adapter over fail that takes the message as the last argument.
 */
internal fun failWith(
    player: ExoPlayer,
    error: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    streamUrl: MutableState<String?>,
    isPlaying: MutableState<Boolean>,
    msg: String
) = fail(player, msg, error, isBuffering, isLoading, streamUrl, isPlaying)

/**
 * Sets the shared toast holder; WatchScreen's effect clears it after 2.6 s.
 */
internal fun toast(state: MutableState<String?>, msg: String) = showToast(state, msg)

/**
 * Entry point for the subtitle menu; the index comes from the option value, which is -1 for Off.
 */
private fun applySubtitle(
    player: ExoPlayer,
    streamUrl: MutableState<String?>,
    selectedSubIndex: MutableState<Int>,
    captions: MutableState<List<Caption>>,
    index: Int
) = reloadWithSubtitle(player, streamUrl, selectedSubIndex, captions, index)

/**
 * Entry point for the audio menu; it reloads the item with the language's first matching caption.
 */
internal fun setAudioTrack(
    audioTrack: MutableState<String>,
    captions: MutableState<List<Caption>>,
    player: ExoPlayer,
    streamUrl: MutableState<String?>,
    selectedSubIndex: MutableState<Int>,
    language: String
) = selectAudioTrack(audioTrack, captions, player, streamUrl, selectedSubIndex, language)

/**
 * Removes the download by sid, season and episode; movies pass nulls.
 */
internal fun deleteOfflineCopy(sid: String, se: String?, ep: String?) = DownloadCenter.remove(sid, se, ep)

/** A menu chip of the player's bottom bar; [accent] fills it while [active]. */
@Composable
internal fun TrackMenuChip(text: String, active: Boolean, accent: Color, onClick: () -> Unit) {
    // Looks the same as VlcPill, except that the caller supplies the active colour.
    Surface(modifier = Modifier.clickable(onClick = onClick), shape = RoundedCornerShape(10.dp), color = if (active) accent else Color.Black.copy(alpha = 0.55f)) {
        Text(
            text = text,
            color = if (active) Color.Black else Color.White,
            fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = outfitFontFamily,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
