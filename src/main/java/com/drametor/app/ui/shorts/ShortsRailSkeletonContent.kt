/*
 * Adds four fixed placeholder cards to a lazy list, each shaped like a rail card. Each card is a
 * 110 by 150 dp block with 14 dp rounded corners, filled with a gradient from SkeletonSurface to
 * SkeletonHighlight and back. A 6 dp gap follows, then a 90 by 11 dp bar with 4 dp corners.
 * Nothing depends on data, so the same layout is emitted every time.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

/** Skeleton placeholder items for the shorts rail. */
internal object ShortsRailSkeletonContent : Function1<LazyListScope, Unit> {
    override fun invoke(lazyRow: LazyListScope) {
                // The count of four is fixed and does not depend on any item list.
                lazyRow.items(4) {
                        Column(modifier = Modifier.width(110.dp)) {
                                // Brush.linearGradient with no offsets runs diagonally from the
                                // top-left to the bottom-right of the clipped block, so the
                                // highlight band crosses its middle.
                                Box(
                                    modifier =
                                        Modifier
                                            .width(110.dp)
                                            .height(150.dp)
                                            .clip(RoundedCornerShape(14.dp))
                                            .background(
                                                Brush.linearGradient(listOf(SkeletonSurface, SkeletonHighlight, SkeletonSurface)),
                                            ),
                                )
                                Spacer(Modifier.height(6.dp))
                                Box(
                                    modifier =
                                        Modifier
                                            .width(90.dp)
                                            .height(11.dp)
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(SkeletonSurface),
                                )
                            }
                    }
    }
}
