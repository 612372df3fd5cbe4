/*
 * Flips the daily-notification flag in Compose state and saves the new value through AppDataStore,
 * so the switch and the stored setting stay in step.
 */
package com.drametor.app.ui.profile

import androidx.compose.runtime.MutableState
import com.drametor.app.data.local.AppDataStore

internal class ToggleDailyNotificationsAction(
    private val appDataStore: AppDataStore,
    private val dailyNotifsState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val next = !dailyNotifsState.value
        dailyNotifsState.value = next
        appDataStore.setDailyNotificationEnabled(next)
    }
}
