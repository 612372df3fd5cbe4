package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Suspend action that keeps the seek flash label visible for 650 ms
 * and then clears it.
 **/
internal suspend fun clearSeekFlashAfterDelay(
    seekFlash: MutableState<String?>,
) {
    // If the coroutine is cancelled during this delay, the flash is left set.
    delay(650L)
    seekFlash.value = null
}
