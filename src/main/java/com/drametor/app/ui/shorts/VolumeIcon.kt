/*
 * Draws the audio icon as either a mute or a speaker glyph, always in white at 20dp.
 */
package com.drametor.app.ui.shorts

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * isMuted is a plain Boolean fixed at construction, not a State, so a new instance is needed for
 * the icon to show a changed mute setting.
 */
internal class VolumeIcon(
    private val isMuted: Boolean,
) {
    @Composable
    operator fun invoke() {
        // true shows VolumeMute and false shows VolumeUp; both are auto-mirrored for right-to-left
        // layouts.
        Icon(
            imageVector = if (isMuted) Icons.AutoMirrored.Filled.VolumeMute else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = "Audio",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
