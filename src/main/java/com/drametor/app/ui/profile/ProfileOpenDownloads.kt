/*
 * Function object whose invoke forwards directly to the wrapped callback.
 */
package com.drametor.app.ui.profile

internal class ProfileOpenDownloads(
    private val onOpenDownloads: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpenDownloads()
    }
}
