/*
 * Builds a callback that flips the shared muted flag on each call.
 */
package com.drametor.app.ui.shorts

import androidx.compose.runtime.MutableState

internal fun toggleMute(isMuted: MutableState<Boolean>): () -> Unit = { isMuted.value = !isMuted.value }
