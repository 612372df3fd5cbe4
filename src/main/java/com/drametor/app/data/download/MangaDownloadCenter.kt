/*
 * Keeps manga chapters available offline by saving page images under the app's files directory and
 * a JSON list of saved chapters in shared preferences. downloadChapter fetches a chapter's page
 * list from the repository, writes each page into a per-chapter folder and then records the
 * chapter, while deleteChapter removes both the folder and the entry. Two state flows expose the
 * in-progress keys and the saved list, and init must run before chaptersFlow reflects stored data.
 * Keys and folder names share the "novelId_chapterId" form, and changes to the set and the list
 * are made while holding this object's lock.
 */
package com.drametor.app.data.download

import android.content.Context
import com.drametor.app.data.api.MovieRepository
import com.drametor.app.data.model.NovelChapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

object MangaDownloadCenter {
    private const val PREFS = "manga_offline_prefs"
    private const val KEY_CHAPTERS = "saved_chapters"
    private val gson = Gson()

    /**
     * Holds "novelId_chapterId" keys of running downloads; a download adds its key before fetching
     * and removes it in its finally block.
     */
    private val _downloading = MutableStateFlow<Set<String>>(emptySet())
    val downloading: StateFlow<Set<String>> = _downloading.asStateFlow()

    /**
     * Changed only by init and saveChapters, so it stays empty until init runs, even if
     * preferences already hold chapters.
     */
    private val _chaptersFlow = MutableStateFlow<List<OfflineMangaChapter>>(emptyList())
    val chaptersFlow: StateFlow<List<OfflineMangaChapter>> = _chaptersFlow.asStateFlow()

    /**
     * Built on first use and shared by every page request.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
    }

    fun init(context: Context) {
        _chaptersFlow.value = loadChapters(context)
    }

    /**
     * Yields an empty list when the key is absent, when parsing throws, or when Gson returns null;
     * it never updates chaptersFlow.
     */
    fun loadChapters(context: Context): List<OfflineMangaChapter> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_CHAPTERS, null) ?: return emptyList()
        return try {
            gson.fromJson(json, object : TypeToken<List<OfflineMangaChapter>>() {}.type)
                ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveChapters(context: Context, list: List<OfflineMangaChapter>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CHAPTERS, gson.toJson(list)).apply()
        _chaptersFlow.value = list
    }

    fun isDownloaded(context: Context, novelId: String, chapterId: String): Boolean {
        val dir = getChapterDir(context, novelId, chapterId)
        // An existing but empty folder counts as not downloaded, while any file at all, including
        // a partly downloaded chapter, counts as downloaded.
        return dir.exists() && (dir.listFiles()?.size ?: 0) > 0
    }

    fun isDownloading(novelId: String, chapterId: String): Boolean {
        val key = "${novelId}_${chapterId}"
        return _downloading.value.contains(key)
    }

    fun getChapterDir(context: Context, novelId: String, chapterId: String): File {
        // For example, novelId "12" and chapterId "7" give filesDir/manga_offline/12_7.
        return File(context.filesDir, "manga_offline/${novelId}_${chapterId}")
    }

    fun getOfflinePagesByChapterId(context: Context, chapterId: String): List<com.drametor.app.data.model.ChapterPage>? {
        val offlineDir = File(context.filesDir, "manga_offline")
        if (!offlineDir.exists()) return null
        // Matches folders of any novel, so when several novels share a chapter id, the folder used
        // depends on the order listFiles returns.
        val folders = offlineDir.listFiles { it.isDirectory && (it.name.endsWith("_$chapterId") || it.name == chapterId) }
        val folder = folders?.firstOrNull() ?: return null
        // The zero-padded names sort into page order, for example page_0002 before page_0010.
        val files = folder.listFiles { _, name ->
            name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".webp")
        }?.sortedBy { it.name }
        if (files.isNullOrEmpty()) return null
        return files.map {
            val uri = "file://${it.absolutePath}"
            // Primary and fallback both point at the same local file.
            com.drametor.app.data.model.ChapterPage(primary = uri, fallback = uri)
        }
    }

    fun getOfflinePages(context: Context, novelId: String, chapterId: String): List<com.drametor.app.data.model.ChapterPage>? {
        val dir = getChapterDir(context, novelId, chapterId)
        if (!dir.exists()) return null
        val files = dir.listFiles { _, name ->
            name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".webp")
        }?.sortedBy { it.name }
        if (files.isNullOrEmpty()) return null
        return files.map {
            val uri = "file://${it.absolutePath}"
            com.drametor.app.data.model.ChapterPage(primary = uri, fallback = uri)
        }
    }

    /**
     * Returns true only when at least one page was saved and the list was updated; any other
     * outcome, including an exception, returns false.
     */
    suspend fun downloadChapter(
        context: Context,
        novelId: String,
        mangaTitle: String,
        coverUrl: String,
        chapter: NovelChapter,
        source: String,
        repo: MovieRepository
    ): Boolean = withContext(Dispatchers.IO) {
        val key = "${novelId}_${chapter.id}"
        // Checked and marked in one step, so two concurrent starts cannot both pass.
        synchronized(this@MangaDownloadCenter) {
            // This return comes before the try, so the finally block does not remove a key that
            // belongs to the download already running.
            if (_downloading.value.contains(key)) return@withContext false
            _downloading.value = _downloading.value + key
        }

        try {
            val pagesResult = repo.getChapterPages(chapter.id, source)
            val pages = pagesResult.getOrNull()?.pages
            // Returning here still runs the finally block, which clears the key.
            if (pages.isNullOrEmpty()) return@withContext false

            val dir = getChapterDir(context, novelId, chapter.id)
            if (!dir.exists()) dir.mkdirs()

            var downloaded = 0
            pages.forEachIndexed { index, page ->
                val url = page.primary.ifBlank { page.fallback }
                if (url.isBlank()) return@forEachIndexed

                // Anti-hotlink protection headers for mangafire and mangadex CDNs
                val requestBuilder = Request.Builder().url(url)
                // Headers are picked by a substring match anywhere in the URL.
                if (url.contains("mfcdn") || url.contains("mangafire")) {
                    requestBuilder.header("Referer", "https://mangafire.to/")
                    requestBuilder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                } else if (url.contains("mangadex")) {
                    requestBuilder.header("Referer", "https://mangadex.org/")
                }

                try {
                    // Pages are fetched one after another with a blocking call, which runs on the
                    // IO dispatcher.
                    val response = httpClient.newCall(requestBuilder.build()).execute()
                    if (response.isSuccessful) {
                        val bytes = response.body?.bytes()
                        if (bytes != null && bytes.isNotEmpty()) {
                            // The first page becomes page_0001.jpg, and the name always ends in
                            // .jpg whatever the image format.
                            val fileName = String.format("page_%04d.jpg", index + 1)
                            val outFile = File(dir, fileName)
                            FileOutputStream(outFile).use { out ->
                                out.write(bytes)
                            }
                            downloaded++
                        }
                    }
                    response.close()
                } catch (e: Exception) {
                    // skip this page
                }
            }

            // Reading, changing and saving the list under the lock stops concurrent downloads or
            // deletes from overwriting each other's entries; removing the old entry first keeps
            // one entry per chapter, and the newest goes to the front.
            if (downloaded > 0) synchronized(this@MangaDownloadCenter) {
                val list = loadChapters(context).toMutableList()
                list.removeAll { it.novelId == novelId && it.chapterId == chapter.id }
                list.add(0, OfflineMangaChapter(
                    novelId = novelId,
                    chapterId = chapter.id,
                    chapterNumber = chapter.number,
                    chapterTitle = chapter.title,
                    mangaTitle = mangaTitle,
                    coverUrl = coverUrl,
                    source = source,
                    pageCount = downloaded
                ))
                saveChapters(context, list)
                return@withContext true
            }
        } catch (e: Exception) {
            // ignore
        } finally {
            // Runs on every exit from the try, including the early return and the success return.
            synchronized(this@MangaDownloadCenter) { _downloading.value = _downloading.value - key }
        }
        return@withContext false
    }

    /**
     * Always returns true, even when neither the folder nor an entry existed; the folder is
     * deleted outside the lock, and only the list update holds it.
     */
    fun deleteChapter(context: Context, novelId: String, chapterId: String): Boolean {
        val dir = getChapterDir(context, novelId, chapterId)
        if (dir.exists()) {
            dir.deleteRecursively()
        }
        synchronized(this) {
            val list = loadChapters(context).toMutableList()
            list.removeAll { it.novelId == novelId && it.chapterId == chapterId }
            saveChapters(context, list)
        }
        return true
    }
}
