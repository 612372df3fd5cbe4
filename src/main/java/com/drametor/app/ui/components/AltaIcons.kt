/*
 * Draws a set of line icons directly on a Compose Canvas, one composable per icon, each taking a
 * tint color and a modifier whose default sets its size. Every point is placed by multiplying the
 * canvas width and height by fractions, so the drawing scales with whatever size the modifier
 * gives. Stroke widths are fixed in dp and keep the same thickness at any size. No state is
 * shared: each composable builds its paths anew on each draw and paints everything in the single
 * tint. StarIcon and BookmarkIcon take a filled flag that switches the same path between a solid
 * fill and an outline.
 */
package com.drametor.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun FilmIcon(tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        // At the default 24dp, the 0.08 inset used below is about 1.9dp from each edge, which
        // leaves room for the half of the 2dp stroke that falls outside the rectangle.
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        val r = 2.5.dp.toPx()
        drawRoundRect(
            color = tint,
            topLeft = Offset(w * 0.08f, h * 0.08f),
            size = Size(w * 0.84f, h * 0.84f),
            cornerRadius = CornerRadius(r, r),
            style = Stroke(width = sw)
        )
        // sx and ex split the frame width into two side strips 0.21 wide (0.29 - 0.08 and 0.92 -
        // 0.71) and a central frame 0.42 wide.
        val sx = w * 0.29f
        drawLine(tint, Offset(sx, h * 0.08f), Offset(sx, h * 0.92f), sw)
        val ex = w * 0.71f
        drawLine(tint, Offset(ex, h * 0.08f), Offset(ex, h * 0.92f), sw)
        val cy = h * 0.50f
        // The middle rule spans the full inner width, so it crosses the central frame as well as
        // both strips.
        drawLine(tint, Offset(w * 0.08f, cy), Offset(w * 0.92f, cy), sw)
        val y1 = h * 0.29f; val y2 = h * 0.71f
        // These four short rules stop at sx or ex, so they mark only the side strips. Together
        // with the middle rule they cut each strip into four bands 0.21 high.
        drawLine(tint, Offset(w * 0.08f, y1), Offset(sx, y1), sw)
        drawLine(tint, Offset(ex, y1), Offset(w * 0.92f, y1), sw)
        drawLine(tint, Offset(w * 0.08f, y2), Offset(sx, y2), sw)
        drawLine(tint, Offset(ex, y2), Offset(w * 0.92f, y2), sw)
    }
}

@Composable
fun ShortsIcon(tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        val r = 3.dp.toPx()
        // The upright outline is 0.58 by 0.84 and is centered horizontally, since 0.21 + 0.58 +
        // 0.21 = 1.
        drawRoundRect(
            color = tint,
            topLeft = Offset(w * 0.21f, h * 0.08f),
            size = Size(w * 0.58f, h * 0.84f),
            cornerRadius = CornerRadius(r, r),
            style = Stroke(width = sw)
        )
        // The filled triangle points right, with its base at x 0.43 and its tip at 0.64, spanning
        // y 0.35 to 0.65.
        val path = Path().apply {
            moveTo(w * 0.43f, h * 0.35f)
            lineTo(w * 0.64f, h * 0.50f)
            lineTo(w * 0.43f, h * 0.65f)
            close()
        }
        drawPath(path, tint, style = Fill)
    }
}

@Composable
fun BookIcon(tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // The path is never closed, so stroking draws only the curve from the lower left (0.17,
        // 0.81) out to (0.83, 0.71).
        val cover = Path().apply {
            moveTo(w * 0.17f, h * 0.81f)
            cubicTo(w * 0.27f, h * 0.71f, w * 0.27f, h * 0.71f, w * 0.83f, h * 0.71f)
        }
        drawPath(cover, tint, style = Stroke(width = sw))
        // Three straight edges are followed by two cubics. The first runs from (0.27, 0.92) up the
        // left side to (0.17, 0.19), and the second rounds into (0.27, 0.08). That point is the
        // start, so close() adds no visible segment.
        val pages = Path().apply {
            moveTo(w * 0.27f, h * 0.08f)
            lineTo(w * 0.83f, h * 0.08f)
            lineTo(w * 0.83f, h * 0.92f)
            lineTo(w * 0.27f, h * 0.92f)
            cubicTo(w * 0.17f, h * 0.92f, w * 0.17f, h * 0.81f, w * 0.17f, h * 0.19f)
            cubicTo(w * 0.17f, h * 0.08f, w * 0.27f, h * 0.08f, w * 0.27f, h * 0.08f)
            close()
        }
        drawPath(pages, tint, style = Stroke(width = sw))
    }
}

@Composable
fun SparklesIcon(tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // Each quadratic uses the center (0.5, 0.5) as its control point, so all four edges bow
        // inward between the tips at top, left, bottom and right.
        val star = Path().apply {
            moveTo(w * 0.5f, h * 0.125f)
            quadraticTo(w * 0.5f, h * 0.5f, w * 0.125f, h * 0.5f)
            quadraticTo(w * 0.5f, h * 0.5f, w * 0.5f, h * 0.875f)
            quadraticTo(w * 0.5f, h * 0.5f, w * 0.875f, h * 0.5f)
            quadraticTo(w * 0.5f, h * 0.5f, w * 0.5f, h * 0.125f)
            close()
        }
        drawPath(star, tint, style = Stroke(width = sw))
    }
}

@Composable
fun UserIcon(tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // The head radius comes from width only, so at a non-square size the circle stays round
        // but does not follow the height.
        drawCircle(tint, radius = w * 0.17f, center = Offset(w * 0.5f, h * 0.29f), style = Stroke(width = sw))
        // The shoulders are stroked as an open path: straight sides from y 0.875 up to 0.79,
        // joined by two cubics that meet at (0.5, 0.625). The bottom stays open because close() is
        // never called.
        val body = Path().apply {
            moveTo(w * 0.21f, h * 0.875f)
            lineTo(w * 0.21f, h * 0.79f)
            cubicTo(w * 0.21f, h * 0.625f, w * 0.375f, h * 0.625f, w * 0.5f, h * 0.625f)
            cubicTo(w * 0.625f, h * 0.625f, w * 0.79f, h * 0.625f, w * 0.79f, h * 0.79f)
            lineTo(w * 0.79f, h * 0.875f)
        }
        drawPath(body, tint, style = Stroke(width = sw))
    }
}

@Composable
fun TelegramIcon(tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // One filled eight-point polygon: from the left tip to the upper right corner, down to the
        // bottom point, then back through the inner fold points before closing.
        val path = Path().apply {
            moveTo(w * 0.15f, h * 0.48f)
            lineTo(w * 0.85f, h * 0.18f)
            lineTo(w * 0.72f, h * 0.82f)
            lineTo(w * 0.48f, h * 0.66f)
            lineTo(w * 0.38f, h * 0.76f)
            lineTo(w * 0.36f, h * 0.58f)
            lineTo(w * 0.68f, h * 0.30f)
            lineTo(w * 0.28f, h * 0.54f)
            close()
        }
        drawPath(path, tint, style = Fill)
    }
}

@Composable
fun WhatsAppIcon(tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // The ring's radius of 0.42 of width leaves 0.08 clear on each side.
        drawCircle(tint, radius = w * 0.42f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(width = sw))
        // The tail is an open two-segment stroke. Its middle point (0.15, 0.88) lies about 0.52
        // from the center, outside the 0.42 ring, so the tail pokes out at the lower left.
        val tail = Path().apply {
            moveTo(w * 0.22f, h * 0.75f)
            lineTo(w * 0.15f, h * 0.88f)
            lineTo(w * 0.32f, h * 0.82f)
        }
        drawPath(tail, tint, style = Stroke(width = sw))
    }
}

/**
 * filled defaults to true here, unlike BookmarkIcon, where it defaults to false.
 */
@Composable
fun StarIcon(tint: Color, filled: Boolean = true, modifier: Modifier = Modifier.size(16.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // Ten points alternate between five outer tips and five inner corners, starting at the top
        // tip and going clockwise. close() joins (0.38, 0.35) back to the top.
        val path = Path().apply {
            moveTo(w * 0.5f, h * 0.05f)
            lineTo(w * 0.62f, h * 0.35f)
            lineTo(w * 0.95f, h * 0.38f)
            lineTo(w * 0.7f, h * 0.6f)
            lineTo(w * 0.78f, h * 0.92f)
            lineTo(w * 0.5f, h * 0.75f)
            lineTo(w * 0.22f, h * 0.92f)
            lineTo(w * 0.3f, h * 0.6f)
            lineTo(w * 0.05f, h * 0.38f)
            lineTo(w * 0.38f, h * 0.35f)
            close()
        }
        // The outline uses a 1.5dp stroke, thinner than the 2dp used by most icons here.
        if (filled) drawPath(path, tint, style = Fill)
        else drawPath(path, tint, style = Stroke(width = 1.5.dp.toPx()))
    }
}

@Composable
fun DownloadIcon(tint: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // The shaft ends at y 0.65, the same point where the two arms of the arrowhead meet.
        drawLine(tint, Offset(w * 0.5f, h * 0.15f), Offset(w * 0.5f, h * 0.65f), sw)
        val arrow = Path().apply {
            moveTo(w * 0.3f, h * 0.45f)
            lineTo(w * 0.5f, h * 0.65f)
            lineTo(w * 0.7f, h * 0.45f)
        }
        drawPath(arrow, tint, style = Stroke(width = sw))
        // The tray is open at the top: three sides only, drawn as an unclosed path.
        val tray = Path().apply {
            moveTo(w * 0.2f, h * 0.75f)
            lineTo(w * 0.2f, h * 0.85f)
            lineTo(w * 0.8f, h * 0.85f)
            lineTo(w * 0.8f, h * 0.75f)
        }
        drawPath(tray, tint, style = Stroke(width = sw))
    }
}

@Composable
fun BookmarkIcon(tint: Color, filled: Boolean = false, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // Closing from the lower left back to the top leaves a V notch, because the bottom edge
        // climbs from (0.75, 0.90) to (0.5, 0.70) and back down.
        val path = Path().apply {
            moveTo(w * 0.25f, h * 0.10f)
            lineTo(w * 0.75f, h * 0.10f)
            lineTo(w * 0.75f, h * 0.90f)
            lineTo(w * 0.5f, h * 0.70f)
            lineTo(w * 0.25f, h * 0.90f)
            close()
        }
        if (filled) drawPath(path, tint, style = Fill)
        else drawPath(path, tint, style = Stroke(width = sw))
    }
}

@Composable
fun PlayIcon(tint: Color, modifier: Modifier = Modifier.size(24.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val path = Path().apply {
            // The triangle spans y 0.15 to 0.85, so it is centered vertically, and x 0.25 to 0.85
            // horizontally.
            moveTo(w * 0.25f, h * 0.15f)
            lineTo(w * 0.85f, h * 0.50f)
            lineTo(w * 0.25f, h * 0.85f)
            close()
        }
        drawPath(path, tint, style = Fill)
    }
}

@Composable
fun ShareIcon(tint: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // One radius, taken from width, serves all three nodes; at 20dp it is 2.4dp.
        val r = w * 0.12f
        drawCircle(tint, radius = r, center = Offset(w * 0.8f, h * 0.25f), style = Stroke(width = sw))
        drawCircle(tint, radius = r, center = Offset(w * 0.2f, h * 0.5f), style = Stroke(width = sw))
        drawCircle(tint, radius = r, center = Offset(w * 0.8f, h * 0.75f), style = Stroke(width = sw))
        // Each connector end lies about 0.134 from its node center, just outside the 0.12 radius.
        // For example, (0.32, 0.44) against (0.2, 0.5) gives √(0.0144 + 0.0036).
        drawLine(tint, Offset(w * 0.32f, h * 0.44f), Offset(w * 0.68f, h * 0.31f), sw)
        drawLine(tint, Offset(w * 0.32f, h * 0.56f), Offset(w * 0.68f, h * 0.69f), sw)
    }
}

@Composable
fun SearchIcon(tint: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // The handle starts at (0.65, 0.65), about 0.325 (0.23 × √2) from the lens center, just
        // outside the 0.32 ring.
        drawCircle(tint, radius = w * 0.32f, center = Offset(w * 0.42f, h * 0.42f), style = Stroke(width = sw))
        drawLine(tint, Offset(w * 0.65f, h * 0.65f), Offset(w * 0.88f, h * 0.88f), sw)
    }
}

@Composable
fun GearIcon(tint: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        val cx = w / 2f; val cy = h / 2f
        val outerR = w * 0.42f
        val innerR = w * 0.17f
        val teeth = 8
        // toothLen is 18% of outerR, so teeth start at 0.82 × outerR. That is the radius of the
        // outer ring drawn next, so each tooth begins on the ring.
        val toothLen = outerR * 0.18f

        drawCircle(tint, radius = outerR * 0.82f, center = Offset(cx, cy), style = Stroke(width = sw))
        drawCircle(tint, radius = innerR, center = Offset(cx, cy), style = Stroke(width = sw))
        // Teeth run from the ring outward to outerR
        for (i in 0 until teeth) {
            // Angles step by 2π/8 (45°), starting at 0, which points right. Canvas y grows
            // downward, so rising angles turn clockwise.
            val angle = (2 * Math.PI / teeth) * i
            // At a 20dp width, outerR is 8.4dp and toothLen about 1.5dp, so each tooth line runs
            // from about 6.9dp to 8.4dp from the center.
            val x1 = cx + cos(angle).toFloat() * (outerR - toothLen)
            val y1 = cy + sin(angle).toFloat() * (outerR - toothLen)
            val x2 = cx + cos(angle).toFloat() * outerR
            val y2 = cy + sin(angle).toFloat() * outerR
            drawLine(tint, Offset(x1, y1), Offset(x2, y2), sw)
        }
    }
}

@Composable
fun DeleteIcon(tint: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 2.dp.toPx()
        // The lid bar comes first, then three lines draw the handle as an open box above it
        // between x 0.38 and 0.62.
        drawLine(tint, Offset(w * 0.22f, h * 0.28f), Offset(w * 0.78f, h * 0.28f), sw)
        drawLine(tint, Offset(w * 0.38f, h * 0.28f), Offset(w * 0.38f, h * 0.18f), sw)
        drawLine(tint, Offset(w * 0.38f, h * 0.18f), Offset(w * 0.62f, h * 0.18f), sw)
        drawLine(tint, Offset(w * 0.62f, h * 0.18f), Offset(w * 0.62f, h * 0.28f), sw)
        // The body hangs from the lid line and tapers from 0.28–0.72 at the top to 0.33–0.67 at
        // the bottom. It has no top edge, since the lid already covers that span.
        val body = Path().apply {
            moveTo(w * 0.28f, h * 0.28f)
            lineTo(w * 0.33f, h * 0.85f)
            lineTo(w * 0.67f, h * 0.85f)
            lineTo(w * 0.72f, h * 0.28f)
        }
        drawPath(body, tint, style = Stroke(width = sw))
    }
}

@Composable
fun CrownIcon(tint: Color, modifier: Modifier = Modifier.size(20.dp)) {
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val sw = 1.8.dp.toPx()
        // The crown has side tips at y 0.38, a taller center tip at 0.22 and valleys at 0.52.
        // close() draws the base from (0.85, 0.78) back to (0.15, 0.78).
        val path = Path().apply {
            moveTo(w * 0.15f, h * 0.78f)
            lineTo(w * 0.10f, h * 0.38f)
            lineTo(w * 0.32f, h * 0.52f)
            lineTo(w * 0.50f, h * 0.22f)
            lineTo(w * 0.68f, h * 0.52f)
            lineTo(w * 0.90f, h * 0.38f)
            lineTo(w * 0.85f, h * 0.78f)
            close()
        }
        drawPath(path, tint, style = Stroke(width = sw))
        val r = 2.dp.toPx()
        // The jewels sit just above the three tips (0.35 against 0.38, 0.19 against 0.22). They
        // are filled because no style is passed, and the center one is 1.3 times larger, a 2.6dp
        // radius.
        drawCircle(tint, r, Offset(w * 0.10f, h * 0.35f))
        drawCircle(tint, r * 1.3f, Offset(w * 0.50f, h * 0.19f))
        drawCircle(tint, r, Offset(w * 0.90f, h * 0.35f))
        // A separate band lies below the base at y 0.85 and spans 0.18 to 0.82, slightly narrower
        // than the base's 0.15 to 0.85.
        drawLine(tint, Offset(w * 0.18f, h * 0.85f), Offset(w * 0.82f, h * 0.85f), sw)
    }
}
