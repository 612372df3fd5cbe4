package com.drametor.app.ui.downloads

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.drametor.app.data.download.MangaDownloadCenter
import com.drametor.app.data.download.OfflineMangaChapter

/**
 * Hands an offline chapter to another app. A chapter is kept as a folder of page images, so the
 * first page is what the other app opens.
 */
internal class OpenChapterFileAction(
    private val ctx: Context,
    private val chapter: OfflineMangaChapter,
) : () -> Unit {
    override fun invoke() {
        val page = MangaDownloadCenter.getChapterDir(ctx, chapter.novelId, chapter.chapterId)
            .listFiles()?.minByOrNull { it.name } ?: return
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", page)
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(ctx, "No app can open this chapter", Toast.LENGTH_SHORT).show()
        }
    }
}
