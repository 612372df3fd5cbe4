/*
 * Draws a rounded bottom navigation panel above the system navigation-bar inset, with one
 * icon-and-label cell for each entry in ALL_TABS. The highlight comes only from currentRoute: each
 * cell compares it with its tab's route to pick colors, font weight and an animated icon scale. A
 * tap only reports the tab through onTabSelected, so the caller must pass the new route back in
 * for the highlight to move.
 */
package com.drametor.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drametor.app.ui.theme.outfitFontFamily
import com.drametor.app.ui.theme.pressScale

/**
 * The order of this list sets the left-to-right order of the cells in the bar.
 */
val ALL_TABS = listOf(NavTab.Movies, NavTab.Shorts, NavTab.Novels, NavTab.MovAi, NavTab.Me)

@Composable
fun AltaBottomNav(
    currentRoute: String,
    onTabSelected: (NavTab) -> Unit
) {
    // The outer box spans the full width and bottom-centers the panel, so on screens wider than
    // the panel's cap it sits in the middle.
    Box(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The panel is capped at 420dp wide. Clipping comes before the border and background, so
        // the gradient and outline follow the rounded top corners.
        Box(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(
                    Brush.verticalGradient(listOf(Color(0xf5161c26), Color(0xfa0a0e16)))
                )
                .padding(horizontal = 6.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                ALL_TABS.forEach { tab ->
                    // The "home" route also counts as the Movies tab
                    val selected = currentRoute == tab.route || (currentRoute == "home" && tab == NavTab.Movies)
                    val tint = if (selected) Color(0xfff59e0b) else Color.White.copy(alpha = 0.60f)
                    val labelColor = if (selected) Color(0xfffcd34d) else Color.White.copy(alpha = 0.50f)
                    val weight = if (selected) FontWeight.Bold else FontWeight.Medium

                    // This is called inside forEach, so each cell keeps its own animation state. A
                    // damping ratio of 0.5 lets a newly selected icon overshoot past 1.08 before
                    // settling, and a deselected icon springs back to 1.
                    val selectedScale by animateFloatAsState(
                        targetValue = if (selected) 1.08f else 1f,
                        animationSpec = spring(dampingRatio = 0.50f, stiffness = 400f),
                        label = "tabScale"
                    )

                    // Each cell is a fixed 64dp wide, so five cells take 320dp. SpaceAround
                    // spreads the rest of the width that is left inside the 420dp cap.
                    Column(
                        Modifier
                            .width(64.dp)
                            .pressScale(onClick = { onTabSelected(tab) })
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Only the icon is scaled, not the label. Scale is applied at draw time,
                        // so the cell's measured size and the row layout do not change while it
                        // animates.
                        Box(Modifier.scale(selectedScale), contentAlignment = Alignment.TopStart) {
                            when (tab) {
                                NavTab.Movies -> FilmIcon(tint, Modifier.size(24.dp))
                                NavTab.Shorts -> ShortsIcon(tint, Modifier.size(24.dp))
                                NavTab.Novels -> BookIcon(tint, Modifier.size(24.dp))
                                NavTab.MovAi -> SparklesIcon(tint, Modifier.size(24.dp))
                                // Any tab not matched above draws no icon, only its label.
                                NavTab.Me -> UserIcon(tint, Modifier.size(24.dp))
                                else -> {}
                            }
                        }
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = tab.label,
                            color = labelColor,
                            fontSize = 11.sp,
                            fontWeight = weight,
                            fontFamily = outfitFontFamily,
                            letterSpacing = 0.2.sp
                        )
                    }
                }
            }
        }
    }
}
