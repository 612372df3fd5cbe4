/*
 * Binds one novel to a click handler so a zero-argument callback reports that novel when invoked.
 */
package com.drametor.app.ui.novels

import com.drametor.app.data.model.NovelItem

internal class NovelClickAction(
    private val onNovelClick: (NovelItem) -> Unit,
    private val novel: NovelItem,
) : Function0<Unit> {
    override operator fun invoke() {
        onNovelClick(novel)
    }
}
