package com.drametor.app.ui.watch

import android.app.Activity
import android.content.pm.ActivityInfo
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.MovieItem
import com.drametor.app.player.CastTarget
import retrofit2.HttpException
import java.io.File

// State readers and writers for the watch screen, plus helpers for failure
// handling, subtitle and audio track switching, fullscreen toggling, offline
// file lookup and premium-error detection.

private fun isControlsShown(state: MutableState<Boolean>): Boolean = state.value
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

private fun fail(
    player: ExoPlayer,
    message: String,
    errorMessage: MutableState<String>,
    isBuffering: MutableState<Boolean>,
    isControlsShown: MutableState<Boolean>,
    subtitleUrl: MutableState<String?>,
    isErrorVisible: MutableState<Boolean>
) {
    errorMessage.value = message
    isBuffering.value = false
    isControlsShown.value = false
    // subtitleUrl holds the direct video URL that reloadWithSubtitle reloads from, so clearing it
    // makes later subtitle or audio switches return early.
    subtitleUrl.value = null

    // Errors from stop or clear are swallowed so the state reset above still holds.
    try {
        player.stop()
        player.clearMediaItems()
    } catch (_: Exception) {

    }

    isErrorVisible.value = false
}

private fun reloadWithSubtitle(
    player: ExoPlayer,
    subtitleUrl: MutableState<String?>,
    selectedSubtitleIndex: MutableState<Int>,
    captions: MutableState<List<Caption>>,
    index: Int
) {
    // A null or blank URL means no video is loaded; the selected index is left unchanged.
    val directVideoUrl = subtitleUrl.value
    if (directVideoUrl.isNullOrBlank()) return

    // Position and play state are read before setMediaItem replaces the item, then restored so
    // switching subtitles resumes at the same spot.
    val currentPosition = player.currentPosition
    val wasPlaying = player.playWhenReady
    selectedSubtitleIndex.value = index

    val mediaItemBuilder = MediaItem.Builder()
        .setUri(directVideoUrl)

    // An out-of-range index such as -1 builds the item with no subtitle track, which turns
    // captions off.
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
    subtitleUrl: MutableState<String?>,
    selectedSubtitleIndex: MutableState<Int>,
    language: String
) {
    selectedAudioTrack.value = language
    // Matches on lan first, then lang. No match gives -1, and "all" always gives -1, so both
    // reload without captions.
    val captionIndex =
        captions.value.indexOfFirst { (it.lan.ifBlank { it.lang }) == language }.takeIf { it >= 0 }
            ?: -1
    reloadWithSubtitle(player, subtitleUrl, selectedSubtitleIndex, captions, if (language == "all") -1 else captionIndex)
}

private fun showToast(toastMessage: MutableState<String?>, message: String) {
    toastMessage.value = message
}

private fun setFullscreen(
    activity: Activity?,
    isFullscreen: MutableState<Boolean>,
    enabled: Boolean
) {
    // The flag is set before the window calls, so it still changes if they throw.
    isFullscreen.value = enabled
    try {
        activity?.requestedOrientation = if (enabled) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        activity?.window?.let { window ->
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // While hidden, system bars reappear briefly on a swipe instead of staying shown.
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
 * The audio and subtitle arguments only gate the lookup; the stored offline values are what is
 * passed. With audio "en", offline mode off and offlineAudio "fr", the file is looked up for "fr".
 */
private fun offlineFile(
    id: String,
    audio: String?,
    subtitle: String?,
    isOfflineMode: MutableState<Boolean>,
    offlineAudio: MutableState<String?>,
    offlineSubtitle: MutableState<String?>
): File = DownloadCenter.fileFor(
    id,
    if (isOfflineMode.value || !audio.isNullOrBlank()) offlineAudio.value else null,
    if (isOfflineMode.value || !subtitle.isNullOrBlank()) offlineSubtitle.value else null
)

/**
 * Walks the cause chain, so a 403 wrapped inside other exceptions still counts; a null receiver
 * returns false.
 */
private fun Throwable?.isPremiumError(): Boolean {

    var current = this
    while (current != null) {
        if (current is HttpException && current.code() == 403) return true
        current = current.cause
    }
    return false
}
