package com.drametor.app.ui.downloads

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drametor.app.data.download.OfflineMangaChapter

class OfflineChapterItem(
    private val items: List<OfflineMangaChapter>,
    private val onOpenMangaChapter: (String, String, String, String) -> Unit,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // The index must be below items.size, so the lazy list's item count has to equal the size
        // of items.
        val chapter = items[i]
        // The open callback takes novel id, chapter id, "Chapter n: title" and source, in that order.
        OfflineMangaRow(
            chapter,
            OpenChapterAction(onOpenMangaChapter, chapter),
            onOpenExternally = OpenChapterFileAction(ctx, chapter),
        )
    }
}
