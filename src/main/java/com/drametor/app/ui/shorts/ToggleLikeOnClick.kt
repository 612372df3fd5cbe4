/*
 * Flips the shared liked flag on each click, which recolours the heart drawn by LikeIcon.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState

internal class ToggleLikeOnClick(
    private val isLiked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isLiked.value = !isLiked.value
    }
}
