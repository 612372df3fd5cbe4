package com.drametor.app.ui.watch

import android.app.Activity
import androidx.compose.runtime.MutableLongState
import com.drametor.app.player.PipController

/**
 * `() -> Unit` action that enters picture-in-picture mode with a
 * 16:9 aspect ratio when an activity is available.
 *
 * Also records the interaction time so the auto-hide timer restarts.
 **/
internal class EnterPipAction(
    private val activity: Activity?,
    private val interactedAt: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // With no activity, PiP is skipped but the interaction time below is still recorded.
        activity?.let { PipController.enter(it, 16, 9) }
        // Wall-clock milliseconds.
        interactedAt.longValue = System.currentTimeMillis()
    }
}
