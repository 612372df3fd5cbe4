/*
 * Copies the memo held in the state to the clipboard when invoked as a no-argument callback, then
 * shows a short confirmation toast.
 */
package com.drametor.app.ui.subscription

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyUsdtMemoAction(
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val usdtMemoState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        // The state is read on each invoke, so the latest memo is copied.
        val memo = usdtMemoState.value

        clipboard.setText(AnnotatedString(memo))

        Toast.makeText(context, "Memo copied", Toast.LENGTH_SHORT).show()
    }
}
