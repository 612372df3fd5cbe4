package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

// Cycles the repeat mode off -> one -> all -> off and shows a toast for the new mode
@Suppress("unused")
class RepeatModeAction(
    private val repeatMode: MutableState<String>,
    private val toastMsg: MutableState<String?>,
    private val interactedAt: MutableLongState
) : () -> Unit {
    override fun invoke() {
        // An unrecognised mode falls to "off", so the cycle recovers from any stored value.
        val next = when (repeatMode.value) {
            "off" -> "one"
            "one" -> "all"
            else  -> "off"
        }
        repeatMode.value = next
        // Reads the value just written, so the toast always matches the new mode.
        toast(toastMsg, when (repeatMode.value) {
            "one" -> "Repeat this episode"
            "all" -> "Repeat all"
            else  -> "Repeat off"
        })
        interactedAt.longValue = System.currentTimeMillis()
    }
}
