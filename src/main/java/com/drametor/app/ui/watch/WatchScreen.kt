package com.drametor.app.ui.watch

import android.Manifest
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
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

/**
 * Plays one title, either a movie or a series episode chosen by season and episode, inside a
 * single ExoPlayer. The player lives as long as this composition and is released when it leaves.
 * Portrait shows the player above details and suggestions; landscape, fullscreen and PiP show the
 * player alone.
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
    val activity = context as? Activity
    // ── Repositories ──────────────────────────────────────────────────────────
    val repository = remember { MovieRepository() }
    val appDataStore = remember { AppDataStore(context) }
    val scope = rememberCoroutineScope()
    var detailData by remember { mutableStateOf<MovieDetailResponse?>(null) }
    var qualities by remember { mutableStateOf<List<Quality>>(emptyList()) }
    var captions by remember { mutableStateOf<List<Caption>>(emptyList()) }
    var selectedRes by remember { mutableStateOf(720) }
    var userPickedRes by remember { mutableStateOf(false) }
    var currentStreamUrl by remember { mutableStateOf<String?>(null) }
    var fallbackUrl by remember { mutableStateOf<String?>(null) }
    var triedFallback by remember { mutableStateOf(false) }
    var triedFreshResolve by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var isBuffering by remember { mutableStateOf(true) }
    var isPlaying by remember { mutableStateOf(false) }
    var bufferPct by remember { mutableStateOf(0) }
    // Scrub / position state
    var posMs by remember { mutableLongStateOf(0L) }
    var durMs by remember { mutableLongStateOf(0L) }
    var bufMs by remember { mutableLongStateOf(0L) }
    var scrubMs by remember { mutableStateOf<Long?>(null) }
    var seekHint by remember { mutableStateOf<String?>(null) }
    var doubleTapSeek by remember { mutableStateOf(appDataStore.doubleTapSeek()) }
    var videoFitMode by remember { mutableStateOf(appDataStore.videoFitMode()) }
    var controlsLocked by remember { mutableStateOf(false) }
    var repeatMode by remember { mutableStateOf("all") }
    var openSheet by remember { mutableStateOf<String?>(null) }
    var sleepAtMs by remember { mutableStateOf<Long?>(null) }
    var sleepMinutes by remember { mutableStateOf(0) }
    var gestureSide by remember { mutableStateOf<String?>(null) }
    var lastTapAt by remember { mutableLongStateOf(0L) }
    var swipeDelta by remember { mutableStateOf(0f) }
    var gestureHint by remember { mutableStateOf("") }
    var videoAspect by remember { mutableStateOf<Float?>(null) }
    var isOfflinePlayback by remember { mutableStateOf(false) }
    var confirmDeleteOffline by remember { mutableStateOf(false) }
    var controlsVisible by remember { mutableStateOf(true) }
    var interactedAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on sid, so a new title starts from the caller's season, or from "1" when that is
    // blank.
    var currentSeason by remember(sid) { mutableStateOf(startSeason?.takeIf { it.isNotBlank() } ?: "1") }
    var currentEpisode by remember(sid) { mutableStateOf(startEpisode?.takeIf { it.isNotBlank() } ?: "1") }
    var isSeries by remember { mutableStateOf(false) }
    var inWatchlist by remember(sid) { mutableStateOf(appDataStore.isInWatchlist(sid)) }
    // Title shown in the player, the notification and saved progress; falls back to detail or offline data.
    val resolvedTitle = remember(title, detailData?.title, sid, currentSeason, currentEpisode) {
        // The caller's title wins. Then the loaded detail, then stored offline metadata for the
        // current episode, then a fixed label.
        title.ifBlank {
            detailData?.title?.takeIf { it.isNotBlank() }
                ?: appDataStore.offlineMeta(sid, currentSeason, currentEpisode)?.title?.takeIf { it.isNotBlank() }
                ?: "Now Playing"
        }
    }
    var selectedSubIndex by remember { mutableStateOf(-1) }
    var playbackSpeed by remember { mutableStateOf(1f) }
    var fullscreen by remember { mutableStateOf(false) }
    var pendingDownload by remember { mutableStateOf<PendingDownload?>(null) }
    val castAvailable = remember { CastController.isAvailable(context) }
    var showCastPicker by remember { mutableStateOf(false) }
    var castDevices by remember { mutableStateOf<List<CastTarget>>(emptyList()) }

    // Devices are fetched only when the picker opens. The list does not update while it stays
    // open.
    LaunchedEffect(showCastPicker) {
        if (showCastPicker) {
            CastController.refreshDevices()
            castDevices = CastController.devices
        }
    }

    // Cast progress poll — 1 Hz while a cast session is active.
    LaunchedEffect(CastController.isCasting) {
        // Polls once a second. The loop exits on the first check after casting stops.
        while (CastController.isCasting) {
            delay(1_000)
            CastController.refreshProgress()
        }
    }

    val permissionToast = remember { mutableStateOf<String?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val download = pendingDownload
        pendingDownload = null
        if (download == null) return@rememberLauncherForActivityResult
        if (grants.values.all { it }) {
            DownloadCenter.enqueue(download.meta, download.url)
            permissionToast.value = "Downloading ${download.meta.res}p for offline"
        } else {
            permissionToast.value = "Storage permission is required to save downloads"
        }
    }
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Immersive player: rotated to landscape or fullscreen tapped, but never inside PiP.
    val immersive = (fullscreen || isLandscape) && !PipController.inPip
    var showInfo by remember { mutableStateOf(false) }
    var audioTrack by remember { mutableStateOf("all") }
    var tab by remember { mutableStateOf("foryou") }
    var related by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    var toastMsg by remember { mutableStateOf<String?>(null) }
    val dlEntries by remember { DownloadCenter.entries }.collectAsStateWithLifecycle()
    // A series entry must match the current season and episode. A movie entry must have neither.
    // isSeries is read inside derivedStateOf, so a change to it is tracked too.
    val dlEntry by remember(dlEntries, sid, currentSeason, currentEpisode) {
        derivedStateOf {
            dlEntries.firstOrNull { entry ->
                entry.meta.sid == sid &&
                    (if (isSeries) entry.meta.se == currentSeason else entry.meta.se == null) &&
                    (if (isSeries) entry.meta.ep == currentEpisode else entry.meta.ep == null)
            }
        }
    }
    val isDownloaded = dlEntry?.state == OfflineEntry.State.DONE
    val isDownloading = dlEntry?.state == OfflineEntry.State.DOWNLOADING
    val isQueued = dlEntry?.state == OfflineEntry.State.QUEUED
    // ── Persistent ExoPlayer ─────────────────────────────────────────────────
    val exoPlayer: ExoPlayer = remember { PlayerEngine.createPlayer(context) }
    // Distinct caption languages, at most 8.
    val langOptions = remember(captions) {
        // Each caption's lan is preferred, with lang as fallback. Blank values are dropped, and
        // first-seen order is kept. Example: ["en", "en", "fr"] → ["en", "fr"].
        val languages = LinkedHashSet<String>()
        for (caption in captions) {
            val lang = caption.lan.ifBlank { caption.lang }
            if (lang.isNotBlank()) languages.add(lang)
        }
        languages.toList().take(8)
    }

    LaunchedEffect(toastMsg) {
        // The timer restarts when the message changes, so a new message always gets its full 2.6
        // s.
        if (toastMsg != null) {
            delay(2_600)
            toastMsg = null
        }
    }
    // Permission results are copied into toastMsg, so they share its auto-hide. The holder is
    // cleared so the same message can fire again later.
    LaunchedEffect(permissionToast.value) {
        val msg = permissionToast.value
        if (msg != null) {
            permissionToast.value = null
            toastMsg = msg
        }
    }

    LaunchedEffect(isLandscape) {
        // Leaving landscape also drops fullscreen. Bars are hidden while landscape or fullscreen,
        // and a swipe brings them back briefly.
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

    DisposableEffect(Unit) {
        // Restores the system bars on leaving, so the next screen is not left immersive.
        onDispose {
            try {
                val window = activity?.window
                if (window != null) {
                    WindowCompat.getInsetsController(window, window.decorView)
                        .show(WindowInsetsCompat.Type.systemBars())
                }
            } catch (_: Exception) {}
        }
    }

    // Back is captured only while immersive. Otherwise it falls through to the normal back
    // handling.
    BackHandler(enabled = immersive) {
        setFullscreen(false)
    }

    val inPip = PipController.inPip
    LaunchedEffect(isPlaying, currentStreamUrl) {
        // Only allow PiP while a video stream is loaded and playing.
        PipController.setAutoEnter("watch", isPlaying && currentStreamUrl != null)
        PipController.aspectW = 16
        PipController.aspectH = 9
    }
    DisposableEffect(Unit) {
        val closer: () -> Unit = { exoPlayer.release() }
        // Closing the PiP window releases this screen's player.
        PipController.onPipClosed = closer
        onDispose {
            // Cleared only if the handler is still this screen's own closer, so a handler
            // installed later by another screen is left in place.
            if (PipController.onPipClosed === closer) PipController.onPipClosed = null
        }
    }

    val npKey = remember(sid) { "watch:$sid" }
    LaunchedEffect(isPlaying, currentStreamUrl, resolvedTitle, currentSeason, currentEpisode, selectedRes, error) {
        // Relaunched on play state, title, episode, quality or error changes, so the notification
        // text follows. Any error, or a missing URL, cancels it instead.
        NowPlayingController.ensurePermission(activity)
        if (!currentStreamUrl.isNullOrBlank() && error == null) {
            NowPlayingController.togglePlay = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() }
            NowPlayingController.onDismiss = { exoPlayer.pause() }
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
    DisposableEffect(npKey) {
        // The notification is removed whenever this screen leaves.
        onDispose { NowPlayingController.cancel(npKey) }
    }

    LaunchedEffect(Unit) {
        while (true) {
            delay(500)
            // Polled every 500 ms. Errors are swallowed so the loop never ends early.
            try { bufferPct = exoPlayer.bufferedPercentage } catch (_: Exception) {}
        }
    }

    // Mirror the player's duration, position and buffer into state.
    LaunchedEffect(Unit) {
        // ExoPlayer reports a negative "unset" duration until the media length is known, so
        // nothing is mirrored until it turns positive. Position and buffer are clamped into
        // 0..duration.
        while (true) {
            delay(200)
            try {
                val duration = exoPlayer.duration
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
        // The effect restarts whenever isPlaying or durMs changes, and each restart resets the 3 s
        // wait. Positions of 1.5 s or less are never saved. An unknown duration is saved as 0.
        // Until the poll below fills in state, values come straight from the player.
        delay(3_000)
        while (true) {
            val duration = if (durMs > 0L) durMs else exoPlayer.duration
            val position = if (posMs > 0L) posMs else exoPlayer.currentPosition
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

    // Declared before the listener but assigned at the end of the body, because the listener's
    // error path must call reloadStream, which is defined later. The listener is built once, so it
    // keeps this variable from the first composition.
    var retryPlayback: () -> Unit = {}
    DisposableEffect(Unit) {
        // Created once for the player's lifetime. The callbacks still see current values, because
        // each captured var is a remembered State read at call time.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                isBuffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) loading = false
                // The player's own repeat is off (see below), so every ending reaches this branch.
                // "one" restarts from 0 by hand. "all" on a series moves to the next episode,
                // which restarts the stream-loading effect. A movie under "all" just stops.
                if (playbackState == Player.STATE_ENDED) {
                    when {
                        repeatMode == "one" -> {
                            exoPlayer.seekTo(0L)
                            exoPlayer.play()
                        }
                        repeatMode == "all" && isSeries -> {
                            // A non-numeric episode counts as 1, so "x" becomes "2" and "4"
                            // becomes "5".
                            currentEpisode = ((currentEpisode.toIntOrNull() ?: 1) + 1).toString()
                        }
                    }
                }
            }

            // Recovery steps, each tried at most once per stream: first the fallback URL, resumed
            // at the current position; then a fresh resolve via retryPlayback; then an error
            // message. Offline playback skips straight to the error. Both flags are reset whenever
            // a new stream starts loading.
            override fun onPlayerError(e: PlaybackException) {
                val fallback = fallbackUrl
                when {
                    !isOfflinePlayback && !triedFallback && fallback != null -> {
                        triedFallback = true
                        currentStreamUrl = fallback
                        exoPlayer.setMediaItem(MediaItem.fromUri(fallback), exoPlayer.currentPosition)
                        exoPlayer.prepare()
                        exoPlayer.play()
                    }
                    !isOfflinePlayback && !triedFreshResolve -> {
                        triedFreshResolve = true
                        retryPlayback()
                    }
                    else -> failWith("Playback failed. Try another quality.")
                }
            }
        }
        exoPlayer.addListener(listener)
        try {
            // Must stay REPEAT_MODE_OFF. Any player-level repeat would stop STATE_ENDED from
            // arriving, and the repeat and next-episode handling above would never run.
            exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
        } catch (_: Exception) {}
        // The last progress save runs first, because it may read duration and position from the
        // player. Only then is the listener removed and the player released. Nothing may touch the
        // player after release.
        onDispose {
            val duration = if (durMs > 0L) durMs else exoPlayer.duration
            val position = if (posMs > 0L) posMs else exoPlayer.currentPosition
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
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    // Load the title's details: offline metadata first when the file is on disk, otherwise the API.
    LaunchedEffect(sid, dp) {
        // Season and episode are passed only when the caller supplied them. A plain sid lookup is
        // used otherwise. Offline detail is used only if the file is actually present, not just
        // its metadata.
        val meta = appDataStore.offlineMeta(
            sid,
            if (!startSeason.isNullOrBlank()) currentSeason else null,
            if (!startEpisode.isNullOrBlank()) currentEpisode else null
        )
        if (meta != null && DownloadCenter.fileFor(sid, meta.se, meta.ep) != null) {
            // A minimal detail built from stored metadata: the third argument is 2 when the entry
            // has a season, otherwise 1. Missing title falls back to the caller's title; missing
            // poster becomes empty.
            detailData = MovieDetailResponse(
                sid,
                meta.title?.takeIf { it.isNotBlank() } ?: title,
                if (meta.se != null) 2 else 1,
                poster = meta.poster ?: ""
            )
            if (meta.se != null) isSeries = true
            val detailDp = meta.dp?.takeIf { it.isNotBlank() } ?: dp.takeIf { it.isNotBlank() }
            if (!detailDp.isNullOrBlank()) {
                // Tries to replace the offline detail with the API one. A failure, or an
                // exception, keeps the offline data.
                runCatching {
                    repository.getDetail(detailDp, sid).onSuccess { detailData = it }
                }
            }
            // Returns here so the API lookup and its error message never run for a file that is on
            // disk.
            return@LaunchedEffect
        }
        // Numeric ids without a detail path are looked up as movies.
        val detailPath = dp.ifBlank {
            // A blank detail path with an all-digit sid becomes "movies/<sid>", for example
            // "12345" → "movies/12345". Any other blank path stays blank.
            if (sid.isNotBlank() && sid.all { it.isDigit() }) "movies/$sid" else ""
        }
        repository.getDetail(detailPath, sid)
            .onSuccess { detail ->
                detailData = detail
                // Counts as a series when seasons are listed or subjectType is 2 or 128.
                if (detail.seasons.isNotEmpty() || detail.subjectType == 2 || detail.subjectType == 128) {
                    isSeries = true
                }
            }
            .onFailure {
                failWith("Couldn't load this title. Pull back and try another.")
            }
    }

    // Related titles: same VJ / Ugandan category for "ug:" ids, then genre search, then trending.
    LaunchedEffect(sid, detailData) {
        // Nothing runs until detail is loaded. Each source returns as soon as it yields items, and
        // every failure falls through to the next source.
        val detail = detailData ?: return@LaunchedEffect
        try {
            if (sid.startsWith("ug:")) {
                try {
                    val picked = LinkedHashMap<String, MovieItem>()
                    // Case-insensitive: takes the first "vj" plus one word found in title, genres
                    // or country. For example, "VJ Kevin" in the title gives the query "VJ Kevin".
                    val vj = Regex("""(?i)\b(vj\s+[a-zA-Z0-9]+)\b""")
                        .find("${detail.title} ${detail.genres} ${detail.country}")?.value
                    if (!vj.isNullOrBlank()) {
                        repository.search(vj, 1).onSuccess { result ->
                            result.items
                                .filter { it.sid.isNotBlank() && it.sid != sid }
                                .forEach { picked.putIfAbsent(it.sid, it) }
                        }
                    }
                    // A random page from 1 to 3, shuffled, so suggestions vary between visits.
                    val page = (1..3).random()
                    repository.getCategory("ugandawood", page).onSuccess { result ->
                        result.items.shuffled()
                            .filter { it.sid.isNotBlank() && it.sid != sid }
                            .forEach { picked.putIfAbsent(it.sid, it) }
                    }
                    // LinkedHashMap keyed by sid keeps the first copy of each title, so search
                    // hits come before category items. At most 24 are kept.
                    if (picked.isNotEmpty()) {
                        related = picked.values.toList().take(24)
                        return@LaunchedEffect
                    }
                } catch (_: Exception) {}
            }
            // Example: "Action, Drama, TV" → {"action", "drama"}. Entries shorter than 3
            // characters are dropped.
            val genres = detail.genres.split(",")
                .map { it.trim().lowercase(Locale.ROOT) }
                .filter { it.length >= 3 }
                .toSet()

            // Shares a genre with this title and has a real name, not just genre words.
            fun isRelatedAndClean(item: MovieItem): Boolean {
                // An item passes only if its sid is present and differs from this title, and its
                // title has 2 or more characters and does not look adult. It must also share a
                // genre of 3+ characters with this title. Finally, its title needs one word that
                // is neither a number nor a genre word, and neither contains nor is contained in a
                // genre word of 3+ characters. With genres {"action"}, "Action 2" fails, while
                // "Action Hero" passes on "hero".
                val itemTitle = item.title.trim()
                if (item.sid.isBlank() || item.sid == sid) return false
                if (itemTitle.length < 2) return false
                if (looksAdult(itemTitle, item.genre)) return false
                val itemGenres = item.genre.split(",").map { it.trim().lowercase(Locale.ROOT) }
                if (itemGenres.none { it.length >= 3 && it in genres }) return false
                val genreWords = (genres + itemGenres).flatMap { it.split(" ") }.toSet()
                val words = itemTitle.lowercase(Locale.ROOT)
                    .split(Regex("[^a-z0-9]+"))
                    .filter { it.isNotBlank() }
                // A title with no ASCII letters or digits, such as one in another script, has no
                // words to test and is accepted.
                if (words.isEmpty()) return true
                return words.any { word ->
                    word.toIntOrNull() == null && word !in genreWords &&
                        genreWords.none { g -> g.length >= 3 && (g == word || g.contains(word) || word.contains(g)) }
                }
            }

            if (genres.isNotEmpty()) {
                val picked = LinkedHashMap<String, MovieItem>()
                // Searches at most the first two genres, in the order they appear in the detail.
                // It stops early once 18 items are collected; 12 are shown.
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
            // Last resort: up to 12 trending titles, excluding this title, blank titles and
            // adult-looking ones.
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

    // Read once per title, not watched live.
    val isPremiumUser = remember(sid) { mutableStateOf(appDataStore.isVip()) }

    // Every change of title, season or episode clears the old stream, recovery flags, subtitle
    // pick, suggestions and scrub state before loading again. This also runs once with isSeries
    // false, then again after detail marks the title as a series, this time with season and
    // episode.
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
        loadStream(
            if (isSeries) currentSeason else null,
            if (isSeries) currentEpisode else null
        )
    }
    // Assigned on every composition. The listener still uses the lambda from the first composition
    // (see above).
    retryPlayback = { reloadStream() }

    LaunchedEffect(sleepAtMs) {
        // A null value means no timer. The timer counts against wall-clock time and wakes at most
        // every 10 s to check again. For example, with 25 s left it waits 10 s, 10 s, then 5 s
        // before pausing.
        val until = sleepAtMs ?: return@LaunchedEffect
        while (true) {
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
        // Checked every 250 ms. Controls hide only after more than 6 s since interactedAt, while
        // playing and not scrubbing. Paused playback keeps them up.
        while (controlsVisible) {
            delay(250)
            if (isPlaying && scrubMs == null &&
                System.currentTimeMillis() - interactedAt > 6_000L) {
                controlsVisible = false
            }
        }
    }

    // "foryou" keeps fetch order. "popular" sorts by rating, highest first, with unparsable
    // ratings treated as 0. At most 18 are shown.
    val shownRelated = remember(tab, related) {
        (if (tab == "foryou") related else related.sortedByDescending { it.rating.toFloatOrNull() ?: 0f }).take(18)
    }

    if (!immersive && !inPip) {
        // Portrait: 16:9 player on top, quick chips and details below.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Column(Modifier.fillMaxSize().background(Color(0xFF0C1015))) {
                PlayerContainer(Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                // Chips appear only after loading ends with no error and something playable.
                if (!loading && error == null && (currentStreamUrl != null || isOfflinePlayback)) {
                    LazyRow(
                        Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Keyed by position, because two qualities may share a resolution and lazy
                        // keys must be unique.
                        itemsIndexed(qualities, key = { index, _ -> "q-$index" }) { _, quality ->
                            Text(
                                "${quality.res}p",
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (selectedRes == quality.res) Color(0xFF6366F1) else Color.White.copy(alpha = 0.08f))
                                    .clickable {
                                        selectedRes = quality.res
                                        userPickedRes = true
                                        // Switching quality keeps the current position.
                                        exoPlayer.setMediaItem(MediaItem.fromUri(quality.url), exoPlayer.currentPosition)
                                        exoPlayer.prepare()
                                        exoPlayer.play()
                                    }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontFamily = outfitFontFamily
                            )
                        }
                        item {
                            Box(Modifier.width(1.dp).height(18.dp).background(Color.White.copy(alpha = 0.12f)))
                        }
                        item {
                            Text(
                                "\u221210s",
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.08f))
                                    .clickable {
                                        // Clamped at 0. posMs is updated now so the UI moves
                                        // before the 200 ms poll.
                                        val target = (exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L)
                                        exoPlayer.seekTo(target)
                                        posMs = target
                                    }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontFamily = outfitFontFamily
                            )
                        }
                        item {
                            Text(
                                "+10s",
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.08f))
                                    .clickable {
                                        val forward = exoPlayer.currentPosition + 10_000L
                                        // Clamped to the end only when the duration is known.
                                        val target = if (durMs > 0L) forward.coerceAtMost(durMs) else forward
                                        exoPlayer.seekTo(target)
                                        posMs = target
                                    }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                color = Color.White,
                                fontSize = 11.sp,
                                fontFamily = outfitFontFamily
                            )
                        }
                        for (speed in listOf(1f, 1.25f, 1.5f, 2f)) {
                            item(key = "spd-$speed") {
                                Text(
                                    "${speed}x",
                                    Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(if (playbackSpeed == speed) Color(0xFF6366F1) else Color.White.copy(alpha = 0.08f))
                                        .clickable {
                                            playbackSpeed = speed
                                            exoPlayer.setPlaybackSpeed(speed)
                                        }
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                    color = Color.White,
                                    fontSize = 11.sp,
                                    fontFamily = outfitFontFamily
                                )
                            }
                        }
                    }
                    HorizontalDivider(color = Color.White.copy(alpha = 0.05f))
                }
                LazyColumn(
                    Modifier.fillMaxSize().background(Color(0xFF0C1015)),
                    contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 24.dp)
                ) {
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 12.dp).clickable { showInfo = !showInfo },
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
                    item {
                        val parts = listOfNotNull(
                            if (isSeries) "S$currentSeason \u00b7 E$currentEpisode" else null,
                            detailData?.genres?.takeIf { it.isNotBlank() },
                            detailData?.country?.takeIf { it.isNotBlank() }
                        )
                        Text(
                            parts.joinToString(" \u00b7 "),
                            Modifier.padding(top = 4.dp),
                            color = Color(0xFF9CA3AF),
                            fontSize = 12.sp,
                            fontFamily = outfitFontFamily
                        )
                    }
                    val desc = (detailData?.desc ?: "").trim()
                    if (desc.isNotBlank()) {
                        item {
                            Text(
                                desc,
                                Modifier.padding(top = 8.dp).clickable { showInfo = !showInfo },
                                color = Color(0xFF9CA3AF),
                                fontSize = 12.sp,
                                fontFamily = outfitFontFamily,
                                maxLines = if (showInfo) Int.MAX_VALUE else 3
                            )
                        }
                    }
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                if (inWatchlist) "In Watchlist" else "+ Watchlist",
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.08f))
                                    .clickable {
                                        // toggleWatchlist returns the new membership, which the
                                        // label and toast follow.
                                        inWatchlist = appDataStore.toggleWatchlist(sid, dp, resolvedTitle, detailData?.poster ?: "")
                                        toastMsg = if (inWatchlist) "Added to Watchlist" else "Removed from Watchlist"
                                    }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontFamily = outfitFontFamily
                            )
                            val downloadLabel = when {
                                isDownloaded -> "Downloaded"
                                isDownloading -> "Downloading\u2026"
                                isQueued -> "Queued"
                                else -> "Download"
                            }
                            Text(
                                downloadLabel,
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.08f))
                                    .clickable {
                                        // An existing download asks for deletion. Downloads
                                        // already in progress or queued ignore taps, and non-VIP
                                        // users are sent to subscription.
                                        when {
                                            isDownloaded -> confirmDeleteOffline = true
                                            isDownloading || isQueued -> {}
                                            !isPremiumUser.value -> onOpenSubscription()
                                            else -> {
                                                // Uses the selected resolution's URL, else the first
                                                // quality, else the current stream URL. With none of
                                                // these the tap does nothing.
                                                val quality = qualities.firstOrNull { it.res == selectedRes } ?: qualities.firstOrNull()
                                                val url = quality?.url ?: currentStreamUrl
                                                if (url != null) {
                                                    val meta = OfflineMeta(
                                                        sid = sid,
                                                        se = if (isSeries) currentSeason else null,
                                                        ep = if (isSeries) currentEpisode else null,
                                                        title = resolvedTitle,
                                                        poster = detailData?.poster ?: "",
                                                        dp = dp,
                                                        res = quality?.res ?: selectedRes
                                                    )
                                                    // Storage permission is asked only on API 28 and
                                                    // below. The download is parked so the permission
                                                    // callback can enqueue it.
                                                    val needsStorage = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                                                        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                        PackageManager.PERMISSION_GRANTED
                                                    if (needsStorage) {
                                                        pendingDownload = PendingDownload(meta, url)
                                                        permissionLauncher.launch(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                                    } else {
                                                        DownloadCenter.enqueue(meta, url)
                                                        toastMsg = "Downloading ${meta.res}p for offline"
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontFamily = outfitFontFamily
                            )
                        }
                    }
                    val seasons = detailData?.seasons ?: emptyList()
                    if (isSeries && seasons.isNotEmpty()) {
                        item {
                            Column(
                                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    items(seasons) { season ->
                                        val se = season.se.toString()
                                        Text(
                                            "Season $se",
                                            Modifier
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(if (se == currentSeason) Color(0xFF6366F1) else Color.White.copy(alpha = 0.08f))
                                                .clickable {
                                                    currentSeason = se
                                                    // A new season always starts at episode 1, and the
                                                    // stream reloads.
                                                    currentEpisode = "1"
                                                }
                                                .padding(horizontal = 10.dp, vertical = 5.dp),
                                            color = Color.White,
                                            fontSize = 11.sp,
                                            fontFamily = outfitFontFamily
                                        )
                                    }
                                }
                                // An unknown season gives 0 and an empty range, so no episode
                                // chips are shown.
                                val maxEp = seasons.firstOrNull { it.se.toString() == currentSeason }?.maxEp ?: 0
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    items((1..maxEp).toList()) { ep ->
                                        Text(
                                            "E$ep",
                                            Modifier
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(if (ep.toString() == currentEpisode) Color(0xFF6366F1) else Color.White.copy(alpha = 0.08f))
                                                .clickable { currentEpisode = ep.toString() }
                                                .padding(horizontal = 10.dp, vertical = 5.dp),
                                            color = Color.White,
                                            fontSize = 11.sp,
                                            fontFamily = outfitFontFamily
                                        )
                                    }
                                }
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
                                                        // Matched with the same lan-then-lang rule used to
                                                        // build langOptions.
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
                            listOf("foryou" to "For You", "popular" to "Popular").forEach { (value, label) ->
                                Text(
                                    label,
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(9.dp))
                                        .background(if (tab == value) Color.White.copy(alpha = 0.08f) else Color.Transparent)
                                        .clickable { tab = value }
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
                        // Rows of 3. For example, 7 titles give rows of 3, 3 and 1.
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
                                // Pads a short last row with spacers so every card keeps one third
                                // of the width.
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
            PlayerContainer(Modifier.fillMaxSize())
            // The overlay is hidden while the controls are hidden and always inside PiP.
            if (error == null && (currentStreamUrl != null || isOfflinePlayback) && controlsVisible && !inPip) {
                LazyRow(
                    Modifier.align(Alignment.TopCenter).padding(top = 52.dp).padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    itemsIndexed(qualities, key = { index, _ -> "q-$index" }) { _, quality ->
                        Text(
                            "${quality.res}p",
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selectedRes == quality.res) Color(0xFF6366F1) else Color.White.copy(alpha = 0.08f))
                                .clickable {
                                    selectedRes = quality.res
                                    userPickedRes = true
                                    exoPlayer.setMediaItem(MediaItem.fromUri(quality.url), exoPlayer.currentPosition)
                                    exoPlayer.prepare()
                                    exoPlayer.play()
                                }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontFamily = outfitFontFamily
                        )
                    }
                    item {
                        Text(
                            "${playbackSpeed}x",
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(alpha = 0.08f))
                                .clickable {
                                    val speeds = listOf(1f, 1.25f, 1.5f, 2f)
                                    // Cycles 1 → 1.25 → 1.5 → 2 → 1. A speed not in the list gives
                                    // indexOf -1, which maps to index 0, so it becomes 1x.
                                    playbackSpeed = speeds[(speeds.indexOf(playbackSpeed) + 1) % speeds.size]
                                    exoPlayer.setPlaybackSpeed(playbackSpeed)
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

    if (showCastPicker) {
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
                                    .clickable {
                                        showCastPicker = false
                                        val url = currentStreamUrl
                                        if (url != null) {
                                            // Casting starts from the local position, and local
                                            // playback pauses to avoid double audio. With no
                                            // stream URL, picking a device only closes the picker.
                                            CastController.start(target, url, resolvedTitle, detailData?.poster, exoPlayer.currentPosition)
                                            exoPlayer.pause()
                                            toastMsg = "Casting to ${target.name}"
                                        }
                                    }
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
        // Drawn over either layout, full width at the top.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.Black.copy(alpha = 0.72f))
                .clickable { CastController.stop() }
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

    if (toastMsg != null) {
        // Sits 110 dp above the bottom so it clears the portrait chips and controls.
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
