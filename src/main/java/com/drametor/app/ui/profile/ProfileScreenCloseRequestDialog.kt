/*
 * Function object that hides the request dialog by setting its wrapped visibility state to false.
 */
package com.drametor.app.ui.profile

import androidx.compose.runtime.MutableState

/** Closes the request dialog. */
internal class ProfileScreenCloseRequestDialog(
    private val showRequestDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRequestDialog.value = false
    }
}
