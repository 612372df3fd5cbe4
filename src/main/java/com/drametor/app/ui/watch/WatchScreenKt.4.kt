package com.drametor.app.ui.watch

import androidx.compose.runtime.State
import com.drametor.app.data.download.OfflineEntry
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.MovieItem
import com.drametor.app.data.model.Quality
import com.drametor.app.player.CastTarget

// Top-level helpers for the watch screen: time formatting, resize-mode mapping,
// adult-content detection and small state setters and getters.

/** Formats a position in milliseconds as h:mm:ss, or m:ss when under an hour. */
private fun fmtMs(ms: Long): String {
    // Zero and negative positions both show as "0:00". For example, 3_725_000 ms gives h=1, m=2,
    // s=5, which prints "1:02:05".
    if (ms <= 0L) return "0:00"
    val h = ms / 3_600_000
    val m = (ms % 3_600_000) / 60_000
    // Taking ms % 60_000 drops whole minutes. Leftover milliseconds are truncated, not rounded.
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
private fun looksAdult(title: String?, genre: String?): Boolean {
    // A null title or genre counts as empty. Text is lowercased, so every keyword in the list must
    // also be lowercase to match.
    val t = (title ?: "").lowercase()
    val g = (genre ?: "").lowercase()
    val kw = listOf(
        "porn", "xxx", "hentai", "uncensored", "onlyfans", "nude",
        "naked", "nsfw", "erotic", "erotica", "sextape", "ecchi",
        "camgirl", "18+", "blowjob", "orgasm", "masturbat",
        "fetish", "bdsm", "incest", "slut", "whore", "lust",
        "stripper", "playboy", "threesome", "gangbang"
    )
    // Matching is by substring, so a keyword inside a longer word also counts. For example, "lust"
    // matches within "illustrated".
    if (kw.any { t.contains(it) }) return true
    if (kw.any { g.contains(it) }) return true
    val exact = t.trim()
    // A null or blank title always returns true, even when the genre is clean.
    return exact.isEmpty() || exact == "18+" || exact == "adult"
}

/**
 * Each setter assigns the new value straight to the state, so Compose recomposes anything that
 * reads it. Setting the same value again does not trigger recomposition.
 */
private fun setDetail(s: androidx.compose.runtime.MutableState<MovieDetailResponse?>, v: MovieDetailResponse?) { s.value = v }
private fun setQualities(s: androidx.compose.runtime.MutableState<List<Quality>>, v: List<Quality>) { s.value = v }
private fun setCaptions(s: androidx.compose.runtime.MutableState<List<Caption>>, v: List<Caption>) { s.value = v }
private fun setText19(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun setText22(s: androidx.compose.runtime.MutableState<String?>, v: String?) { s.value = v }

/**
 * Time values go through longValue on MutableLongState, which keeps the Long unboxed.
 */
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
 * Reading state.value during composition subscribes the caller, so it recomposes when the list
 * changes.
 */
private fun getOfflineEntries(state: State<List<OfflineEntry>>): List<OfflineEntry> = state.value
private fun getOfflineEntry(state: State<OfflineEntry?>): OfflineEntry? = state.value
