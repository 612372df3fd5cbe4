package com.drametor.app.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * cancelText and cancelTextSecond take a RowScope receiver; backIcon and paymentPromptTitle take none.
 */
internal object SubscriptionSingletons {
    val backIcon: @Composable () -> Unit = { SubscriptionBackIcon() }
    val cancelText: @Composable RowScope.() -> Unit = { SubscriptionCancelText() }
    val paymentPromptTitle: @Composable () -> Unit = { SubscriptionPaymentPromptTitle() }
    val cancelTextSecond: @Composable RowScope.() -> Unit = { SubscriptionCancelTextSecond() }
}
