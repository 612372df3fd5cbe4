/*
 * Shows a sleep-timer pill with the minutes left, or "Sleep" when no timer is set; tapping opens
 * the sleep menu and records the interaction time.
 */
package com.drametor.app.ui.watch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.SleepItem(
    sleepAtMs: MutableState<Long?>,
    playerMenu: MutableState<String?>,
    interactedAt: MutableLongState
) {
    // Remaining minutes until the sleep timer fires, at least 1
    val sleepLabel = sleepAtMs.value?.let {
        "${((it - System.currentTimeMillis()) / 60000L).coerceAtLeast(1L)}m"
    } ?: "Sleep"
    // Nothing here recomposes as time passes, so the label only updates on recomposition; 150000
    // ms left shows "2m", and a passed deadline shows "1m".
    VlcPill(sleepLabel, active = sleepAtMs.value != null, onClick = { playerMenu.value = "sleep"; interactedAt.longValue = System.currentTimeMillis() })
}
