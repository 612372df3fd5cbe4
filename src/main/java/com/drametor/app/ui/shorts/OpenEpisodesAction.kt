/*
 * Wraps the episodes callback as a function object, passing each call straight through.
 */
package com.drametor.app.ui.shorts

internal class OpenEpisodesAction(
    private val onOpenEpisodes: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenEpisodes()
    }
}
