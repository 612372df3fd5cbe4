/*
 * Asks the host activity to dismiss the dialog; a null activity does nothing.
 */
package com.drametor.app

internal class DismissPermissionDialogAction(private val hostActivity: MainActivity?) : () -> Unit {
    override fun invoke() { hostActivity?.dismissPermissionDialog() }
}
