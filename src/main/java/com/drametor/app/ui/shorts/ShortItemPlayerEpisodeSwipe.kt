/*
 * Tracks a single two-finger vertical drag inside a pointer-input loop. Downward movement adds up
 * until it reaches the reload threshold; at that point it may call loadEpisode with the current
 * episode number, and it stamps interactedAt. Events with fewer than two pressed pointers are
 * skipped. The loop ends once every pointer is up.
 */
package com.drametor.app.ui.shorts

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp

import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.MovieItem

import kotlinx.coroutines.CoroutineScope

/**
 * Two-finger swipe down: reload the current episode.
 * Swiping back up past the cancel threshold ends the gesture early.
 * Once the reload has fired, the rest of the gesture is consumed until
 * all fingers are lifted.
 */
internal suspend fun AwaitPointerEventScope.awaitEpisodeSwipe(
    isCurrent: Boolean,
    context: Context,
    switchingEp: MutableState<Boolean>,
    currentEp: MutableIntState,
    onEpChanged: ((Int) -> Unit)?,
    scope: CoroutineScope,
    triedEpRefresh: MutableState<Boolean>,
    item: MovieItem,
    repository: MovieRepository,
    resolvedUrl: MutableState<String?>,
    interactedAt: MutableLongState,
) {
    // Passing requireUnconsumed = false lets the gesture start even when another handler has
    // already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    val threshold = 120.dp.toPx()
    val cancelThreshold = -60.dp.toPx()
    var dy = 0f
    var done = false
    while (true) {
        val event = awaitPointerEvent()
        val twoFingers = event.changes.filter { it.pressed }.size >= 2
        if (!twoFingers) {
            if (event.changes.none { it.pressed }) break
            continue
        }
        if (!done) {
            // The y deltas of all pressed pointers are summed. At density 1, two fingers each
            // moving 70 px down add 140, which passes the 120 px threshold.
            dy += event.changes.filter { it.pressed }.sumOf { it.positionChange().y.toDouble() }.toFloat()
            when {
                dy >= threshold -> {
                    event.changes.forEach { it.consume() } // consume the gesture
                    // The reload is skipped when this page is not current or an episode switch is
                    // already running. Even then, done is still set, so the rest of the gesture is
                    // swallowed.
                    if (isCurrent && !switchingEp.value) {
                        Toast.makeText(context, "Reloading EP ${currentEp.intValue}…", Toast.LENGTH_SHORT).show()
                        loadEpisode(onEpChanged, scope, currentEp, triedEpRefresh, switchingEp, item, repository, context, resolvedUrl, currentEp.intValue)
                    }
                    interactedAt.longValue = System.currentTimeMillis()
                    done = true
                }
                dy < cancelThreshold -> break
            }
        } else {
            event.changes.forEach { it.consume() }
            if (event.changes.none { it.pressed }) break
        }
    }
}
