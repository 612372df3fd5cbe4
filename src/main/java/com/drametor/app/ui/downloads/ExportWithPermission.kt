package com.drametor.app.ui.downloads

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.drametor.app.data.download.DownloadCenter
import com.drametor.app.data.local.OfflineMeta
import com.drametor.app.data.util.PermissionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Exports at once when storage access is held; otherwise keeps [meta] in [pendingExport] and asks for it. */
internal fun exportWithPermission(
    ctx: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingExport: MutableState<OfflineMeta?>,
    meta: OfflineMeta,
) {
    val missing = PermissionHelper.missing(ctx, PermissionHelper.storagePermissions())
    if (missing.isNotEmpty()) {
        pendingExport.value = meta
        launcher.launch(missing.toTypedArray())
    } else {
        exportToDownloads(ctx, meta)
    }
}

/** Copies a finished download to the public Downloads folder, named after its title (and episode). */
internal fun exportToDownloads(ctx: Context, meta: OfflineMeta) {
    val src = DownloadCenter.fileFor(meta.sid, meta.se, meta.ep) ?: return
    val episode = if (meta.se != null && meta.ep != null) " S${meta.se}E${meta.ep}" else ""
    // The engine keeps no container type (its file is ".media"), so the first bytes name it.
    val head = ByteArray(12).also { b -> src.inputStream().use { it.read(b) } }.toString(Charsets.ISO_8859_1)
    val (ext, mime) = when {
        head.substring(4, 8) == "ftyp" -> "mp4" to "video/mp4"
        head.startsWith("RIFF") && head.substring(8) == "WAVE" -> "wav" to "audio/x-wav"
        else -> "bin" to "application/octet-stream"
    }
    val name = ((meta.title?.takeIf { it.isNotBlank() } ?: meta.sid) + episode).replace(Regex("[\\\\/:*?\"<>|]"), "_") + "." + ext
    val app = ctx.applicationContext
    CoroutineScope(Dispatchers.IO).launch {
        val msg = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                val uri = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("no Downloads folder")
                app.contentResolver.openOutputStream(uri)!!.use { out -> src.inputStream().use { it.copyTo(out) } }
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
                src.copyTo(File(dir, name), overwrite = true)
            }
            "Saved to Downloads: $name"
        } catch (e: Exception) {
            "Export failed: ${e.message}"
        }
        withContext(Dispatchers.Main) { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
    }
}
