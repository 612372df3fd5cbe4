/*
 * Turns each vertical drag step into either a pull-to-reload gesture or a brightness or volume
 * change, keeping gesture progress in refs and Compose state supplied by the caller. While
 * swipeMode is "pull", downward movement builds toward a reload threshold, and a clear upward move
 * instead picks brightness or volume by which half of the screen the drag began in, read from
 * startX. Later steps in that mode map the accumulated distance onto a level anchored at the value
 * it had when the mode was picked. Nothing here resets accDy, pullFired or startX, so each
 * gesture's start must set them.
 */
package com.drametor.app.ui.watch

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.local.AppDataStore
import com.drametor.app.data.model.Caption
import com.drametor.app.data.model.MovieDetailResponse
import com.drametor.app.data.model.Quality
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** Vertical drag: left half=brightness, right half=volume, pull down=reload. */
@Suppress("CyclomaticComplexMethod", "LongMethod")
internal class WatchScreenPointerInput(
    private val locked: MutableState<Boolean>,
    private val swipeMode: MutableState<String?>,
    private val swipeAnchorVal: MutableState<Float>,
    private val accDy: Ref.FloatRef,
    private val pullFired: Ref.BooleanRef,
    private val toastMsg: MutableState<String?>,
    private val error: MutableState<String?>,
    private val triedFallback: MutableState<Boolean>,
    private val fallbackUrl: MutableState<String?>,
    private val isSeries: MutableState<Boolean>,
    private val currentSeason: MutableState<String>,
    private val currentEpisode: MutableState<String>,
    private val appDataStore: AppDataStore,
    private val sid: String,
    private val exoPlayer: ExoPlayer,
    private val resolvedTitle: String,
    private val dp: String,
    private val isPremiumUser: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val startSeason: String,
    private val startEpisode: String,
    private val isOfflinePlayback: MutableState<Boolean>,
    private val currentStreamUrl: MutableState<String?>,
    private val selectedRes: MutableState<Int>,
    private val qualities: MutableState<List<Quality>>,
    private val isBuffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val detailData: MutableState<MovieDetailResponse?>,
    private val repository: MovieRepository,
    private val captions: MutableState<List<Caption>>,
    private val userPickedRes: MutableState<Boolean>,
    private val selectedSubIndex: MutableState<Int>,
    private val activity: Activity?,
    private val context: Context,
    private val swipeFlash: MutableState<String?>,
    private val interactedAt: MutableLongState,
    private val pointerScope: PointerInputScope,
    private val startX: Ref.FloatRef,
) : (PointerInputChange, Float) -> Unit {
    // Handles one drag step. dragAmt is positive downward, so pull mode adds it directly while
    // level adjustment negates it.
    override fun invoke(change: PointerInputChange, dragAmt: Float) {
        val pickerOpen = locked.value
        // When locked is true, the step is ignored and left unconsumed, so other handlers still
        // receive it.
        if (pickerOpen) return
        if (swipeMode.value == "pull") {
            accDy.element += dragAmt
            // pullFired makes the reload fire at most once per gesture, even if the finger keeps
            // moving past 140 dp.
            if (!pullFired.element && accDy.element >= pointerScope.run { 140.dp.toPx() }) {
                pullFired.element = true
                toast(toastMsg, "Reloading…")
                reloadStream(
                    error, triedFallback, fallbackUrl, isSeries, currentSeason, currentEpisode, appDataStore, sid,
                    exoPlayer, resolvedTitle, dp, isPremiumUser, scope, loading, startSeason, startEpisode, isOfflinePlayback,
                    currentStreamUrl, selectedRes, qualities, isBuffering, isPlaying, detailData,
                    repository, captions, userPickedRes, selectedSubIndex,
                )
            } else if (accDy.element < -pointerScope.run { 30.dp.toPx() }) {
                // An upward move of more than 30 dp leaves pull mode, and the side where the drag
                // started picks the level to adjust. Width is floored at 1 px so an unmeasured
                // size still gives a midpoint.
                val w = pointerScope.size.width.toFloat().coerceAtLeast(1f)
                swipeMode.value = if (startX.element < w / 2f) "bri" else "vol"
                // The current level becomes the anchor, and accDy restarts at zero so the change
                // is measured from here rather than including the pull distance.
                swipeAnchorVal.value = if (swipeMode.value == "bri") brightnessFrac(activity) else volumeFrac(context)
                accDy.element = 0f
            }
            // Pull-mode steps return here, so a step that just switched the mode does not also
            // adjust a level.
            interactedAt.longValue = System.currentTimeMillis()
            change.consume()
            return
        }
        // Any other mode, including null, lets the step pass through unconsumed.
        if (swipeMode.value != "bri" && swipeMode.value != "vol") return
        // Height is floored at 1 px so the division below stays finite.
        val h = pointerScope.size.height.toFloat().coerceAtLeast(1f)
        accDy.element += -dragAmt
        // A drag across the full height changes the level by 1.2, so both ends can be reached. For
        // example, anchor 0.5, height 2000 px and 500 px upward gives 0.5 + 0.25 × 1.2 = 0.8,
        // shown as 80%. Results past 0 or 1 are clamped.
        val target = (swipeAnchorVal.value + (accDy.element / h) * 1.2f).coerceIn(0f, 1f)
        if (swipeMode.value == "bri") {
            setBrightness(activity, target)
            flashSwipe(scope, swipeFlash, "Brightness ${(target * 100).toInt()}%")
        } else {
            setVolumeFrac(context, target)
            flashSwipe(scope, swipeFlash, "Volume ${(target * 100).toInt()}%")
        }
        // Records the time of this interaction in milliseconds, then consumes the change so no
        // other handler acts on it.
        interactedAt.longValue = System.currentTimeMillis()
        change.consume()
    }
}
