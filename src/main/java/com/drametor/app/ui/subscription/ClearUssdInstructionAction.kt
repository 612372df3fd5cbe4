/*
 * Wraps the shared USSD instruction state as a plain callback that resets it to null.
 */
package com.drametor.app.ui.subscription

import androidx.compose.runtime.MutableState

internal class ClearUssdInstructionAction(
    private val ussdInstruction: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        ussdInstruction.value = null
    }
}
