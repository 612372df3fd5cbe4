package com.drametor.app.ui.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drametor.app.ui.theme.brandAccent

/**
 * Seek bar with buffered-range + playback-progress + scrub knob
 * stacked. `BoxWithConstraintsScope` lets the knob position be
 * computed against the actual max-width, so the knob stays inside the
 * bar when it grows 12 → 16 dp while scrubbing.
 *
 * A zero or unknown duration paints empty progress and buffer bars
 * instead of dividing by zero.
 */
@Composable
internal fun BoxWithConstraintsScope.WatchProgressBar(
    durMs: MutableLongState,
    scrubMs: MutableState<Long?>,
    posMs: MutableLongState,
    bufMs: MutableLongState,
) {
    // Any non-positive duration becomes 0, which the checks below treat as unknown.
    val dur = durMs.longValue.takeIf { it > 0L } ?: 0L
    val scrub = scrubMs.value
    // While the user drags, the scrub position wins over playback position, so the bar follows the
    // finger.
    val pos = scrub ?: posMs.longValue
    // E.g. pos 30 000 ms of dur 120 000 ms gives 0.25; positions past the end clamp to 1.
    val progress = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
    val buffered = if (dur > 0) (bufMs.longValue.toFloat() / dur).coerceIn(0f, 1f) else 0f

    // Base track.
    Box(
        Modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Color.White.copy(alpha = 0.4f))
    )
    // Buffered range indicator.
    Box(
        Modifier
            .fillMaxWidth(buffered)
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Color.White.copy(alpha = 0.65f))
    )
    // Playback progress in the accent color.
    Box(
        Modifier
            .fillMaxWidth(progress)
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(brandAccent)
    )
    // Scrub knob — a filled dot at the current position, drawn larger
    // while the user is scrubbing.
    val knobSize = if (scrubMs.value != null) 16.dp else 12.dp
    // E.g. maxWidth 300 dp, progress 0.5, knob 12 dp gives 144 dp; progress 0 gives −6 dp, clamped
    // to 0; progress 1 clamps to 288 dp.
    val xOffset = (this.maxWidth * progress - knobSize / 2f)
        .coerceIn(0.dp, this.maxWidth - knobSize)
    // Declared last so it draws on top of the three bars.
    Box(
        Modifier
            .offset(x = xOffset, y = 0.dp)
            .size(knobSize)
            .background(Color.White, CircleShape)
    )
}
