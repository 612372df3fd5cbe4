/*
 * Acts as a no-argument callback that, when invoked, launches a coroutine on the main dispatcher
 * to save one chapter for offline reading. It shows a start toast, then passes the novel's id,
 * title, cover, chapter, source and repository to MangaDownloadCenter.downloadChapter. It ends
 * with a success or failure toast chosen by the boolean result.
 */
package com.drametor.app.ui.novels

import android.content.Context
import android.widget.Toast

import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.download.MangaDownloadCenter
import com.drametor.app.data.model.NovelChapter
import com.drametor.app.data.model.NovelDetailResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Downloads a single chapter. */
internal class ChapterDownloadAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val chapter: NovelChapter,
    private val novelId: String,
    private val novel: NovelDetailResponse,
    private val source: String,
    private val repository: MovieRepository
) : () -> Unit {
    override fun invoke() {
        // The main dispatcher keeps both Toast calls on the UI thread.
        scope.launch(Dispatchers.Main) {
            Toast.makeText(
                context, "Downloading Chapter ${chapter.number} for offline…",
                Toast.LENGTH_SHORT
            ).show()
            // The result toast waits for this call to return, since both run in order in one
            // coroutine.
            val ok = MangaDownloadCenter.downloadChapter(
                context, novelId, novel.title, novel.cover, chapter, source, repository
            )
            Toast.makeText(
                context,
                if (ok) "✓ Chapter ${chapter.number} saved offline!" else "Download failed. Check connection.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
