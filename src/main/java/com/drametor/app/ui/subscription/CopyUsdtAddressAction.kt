/*
 * Copies the address held in the state to the clipboard when invoked as a no-argument callback,
 * then shows a short confirmation toast.
 */
package com.drametor.app.ui.subscription

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyUsdtAddressAction(
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val usdtAddressState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        // The state is read on each invoke, so the latest address is copied.
        val address = usdtAddressState.value
        clipboard.setText(AnnotatedString(address))
        Toast.makeText(context, "Address copied", Toast.LENGTH_SHORT).show()
    }
}
