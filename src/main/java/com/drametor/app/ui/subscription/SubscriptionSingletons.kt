package com.drametor.app.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * lambda2 and lambda4 take a RowScope receiver; lambda1 and lambda3 take none.
 */
internal object SubscriptionSingletons {
    val lambda1: @Composable () -> Unit = { SubscriptionBackIcon() }
    val lambda2: @Composable RowScope.() -> Unit = { SubscriptionCancelText() }
    val lambda3: @Composable () -> Unit = { SubscriptionPaymentPromptTitle() }
    val lambda4: @Composable RowScope.() -> Unit = { SubscriptionCancelTextSecond() }
}
