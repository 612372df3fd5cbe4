/*
 * Shows the subtitle pill, "Subs" and inactive while no track is chosen, "CC" and active
 * otherwise; tapping opens the subtitle menu.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.SubsItem(
    selectedSubIndex: MutableState<Int>,
    playerMenu: MutableState<String?>,
    interactedAt: MutableLongState
) {
    // Any negative index means subtitles are off, while index 0 is a real track and counts as
    // selected.
    val subsLabel = if (selectedSubIndex.value < 0) "Subs" else "CC"
    VlcPill(subsLabel, active = selectedSubIndex.value >= 0, onClick = { playerMenu.value = "subs"; interactedAt.longValue = System.currentTimeMillis() })
}
