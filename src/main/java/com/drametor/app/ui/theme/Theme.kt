package com.drametor.app.ui.theme

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.drametor.app.R

// Brand colours of the dark theme. Both spellings are used by the screens: the lower-case name
// holds the value and the capitalised one (BrandNames.kt) points at it.
val brandAccent = Color(0xFFE50914)
val brandDark = Color(0xFF0B0B12)
val brandSurface = Color(0xFF1A1A24)
val brandCard = Color(0xFF22222E)
val brandCyan = Color(0xFF22D3EE)
val brandTextPrimary = Color(0xFFF5F5F7)
val brandTextSecondary = Color(0xFF9CA3AF)
val surfaceCard = brandCard

// "Outfit": the bundled font files res/font/outfit*.ttf.
val outfitFontFamily = FontFamily(
    Font(R.font.outfit, FontWeight.Normal),
    Font(R.font.outfit_bold, FontWeight.Bold),
)

/** Clickable that shrinks slightly while pressed. */
fun Modifier.pressScale(onClick: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.94f else 1f, label = "pressScale")
    scale(scale).clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
