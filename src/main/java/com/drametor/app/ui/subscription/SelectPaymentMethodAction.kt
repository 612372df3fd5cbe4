/*
 * Makes a click handler that, when it is called, stores the method's id as the selected payment
 * method.
 */
package com.drametor.app.ui.subscription

import androidx.compose.runtime.MutableState

import com.drametor.app.data.model.PaymentMethod

@Suppress("NOTHING_TO_INLINE")
inline fun SelectPaymentMethodAction(method: PaymentMethod, selectedMethod: MutableState<String>): () -> Unit =
    { selectedMethod.value = method.id }
