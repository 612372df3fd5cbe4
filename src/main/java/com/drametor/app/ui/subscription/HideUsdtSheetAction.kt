/*
 * Exposes a no-argument callback that closes the USDT sheet by setting its shared flag to false.
 */
package com.drametor.app.ui.subscription

import androidx.compose.runtime.MutableState

internal class HideUsdtSheetAction(
    private val showUsdtSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showUsdtSheet.value = false
    }
}
