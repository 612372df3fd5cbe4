/*
 * Holds one shared composable lambda that draws the checkout back icon.
 */
package com.drametor.app.ui.subscription

import androidx.compose.runtime.Composable

internal object CheckoutWebViewSingletons {
    val backIcon: @Composable () -> Unit = { CheckoutWebViewBackIcon() }
}
