/*
 * Shows the current fit mode as a pill that opens the aspect menu through AspectMenuAction.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.FitModeItem(
    fitMode: MutableState<String>,
    playerMenu: MutableState<String?>,
    interactedAt: MutableLongState
) {
    val fm  = fitMode.value
    // Any value besides "fill" or "zoom", including unknown ones, reads "Fit"; the pill is never
    // drawn active.
    val fmLabel = if (fm == "fill") "Fill" else if (fm == "zoom") "Zoom" else "Fit"
    VlcPill(fmLabel, active = false, onClick = AspectMenuAction(playerMenu, interactedAt))
}
