/*
 * Draws a progress track with a thumb inside a BoxWithConstraints. It stacks a translucent
 * background bar, a buffered bar and a played bar, and each bar's width is a fraction of the
 * duration. While scrubMs holds a drag position, that value replaces the playback position for
 * both the played bar and the thumb.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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

@Composable
internal fun BoxWithConstraintsScope.ShortItemPlayerProgressBars(
    durMs: MutableLongState,
    scrubMs: MutableState<Long?>,
    posMs: MutableLongState,
    bufMs: MutableLongState,
) {
    // A zero or negative duration becomes 0. Both fractions then fall back to 0 rather than
    // dividing by it.
    val dur = durMs.longValue.takeIf { it > 0 } ?: 0L
    val shownMs = scrubMs.value ?: posMs.longValue
    val progress = if (dur > 0) (shownMs.toFloat() / dur).coerceIn(0f, 1f) else 0f
    val buffered = if (dur > 0) (bufMs.longValue.toFloat() / dur).coerceIn(0f, 1f) else 0f
    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.4f)))
    Box(Modifier.fillMaxWidth(buffered).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.65f)))
    Box(Modifier.fillMaxWidth(progress).height(4.dp).clip(RoundedCornerShape(2.dp)).background(brandAccent))
    // Scrub thumb — a small circle at the progress tip, drawn larger
    // while the user is actively dragging.
    if (scrubMs.value != null) {
        val thumbSize = 16.dp
        // Centres the thumb on the progress tip and clamps it inside the bar. With maxWidth 300 dp
        // and progress 0.5, a 16 dp thumb sits at 142 dp. With progress 0, the position would be
        // −8 dp, which is clamped to 0.
        val thumbX = (maxWidth * progress - thumbSize / 2).coerceIn(0.dp, maxWidth - thumbSize)
        Box(Modifier.offset(x = thumbX, y = 0.dp).size(thumbSize).background(Color.White, CircleShape))
    } else {
        val thumbSize = 12.dp
        val thumbX = (maxWidth * progress - thumbSize / 2).coerceIn(0.dp, maxWidth - thumbSize)
        Box(Modifier.offset(x = thumbX, y = 0.dp).size(thumbSize).background(Color.White, CircleShape))
    }
}
