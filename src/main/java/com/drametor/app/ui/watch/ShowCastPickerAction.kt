package com.drametor.app.ui.watch

import androidx.compose.runtime.MutableState

/**
 * Opens the cast-target picker dialog by raising the
 * `showCastPicker` flag.
 **/
internal class ShowCastPickerAction(
    private val showCastPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Repeated invokes keep the flag true; this never lowers it.
        showCastPicker.value = true
    }
}
