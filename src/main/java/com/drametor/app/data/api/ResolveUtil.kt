package com.drametor.app.data.api

object ResolveUtil {
    fun formatApiUrl(fullUrl: String): String {
        val queryStart = fullUrl.indexOf('?')
        val base = if (queryStart >= 0) fullUrl.substring(0, queryStart) else fullUrl
        val pathStart = base.substringAfter("://").substringAfter('/')
        if (queryStart < 0) return "/$pathStart"
        val queryPart = fullUrl.substring(queryStart + 1)
        val queryList = queryPart.split("&").filter { it.isNotEmpty() }.map { part ->
            val eq = part.indexOf('=')
            val k = if (eq >= 0) part.substring(0, eq) else part
            val v = if (eq >= 0) part.substring(eq + 1) else ""
            k to v
        }
        val decoded = queryList.map { (k, v) ->
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }
        val sorted = decoded.sortedBy { it.first }
        val joined = sorted.joinToString("&") { (k, v) ->
            java.net.URLEncoder.encode(k, "UTF-8") + "=" + java.net.URLEncoder.encode(v, "UTF-8")
        }
        return "/$pathStart?$joined"
    }

    fun shouldSendDetailPath(dp: String): Boolean =
        dp.isNotBlank() && !dp.matches(Regex("^movies/\\d+$"))

    /**
     * "480, 1080,x" gives 1080; 720 when no entry parses.
     */
    fun maxResolution(spec: String): Int =
        spec.split(",").mapNotNull { it.trim().toIntOrNull() }.maxOrNull() ?: 720

    /**
     * Below 15 MiB; a null size is never a stub.
     */
    fun isStubSize(size: Long?): Boolean =
        size != null && size < 15L * 1024 * 1024

    /**
     * 20% rounded up, minimum 1: 7 episodes give 2, 0 gives 1.
     */
    fun freeEpisodeLimit(total: Int): Int =
        kotlin.math.max(1, kotlin.math.ceil((total.coerceAtLeast(1) * 20.0) / 100.0).toInt())

    /**
     * Takes the first "HTTP " followed by three digits in the message; null when absent.
     */
    fun parseHttpCode(message: String?): Int? {
        val m = message.orEmpty().let { Regex("HTTP (\\d{3})").find(it) }?.groupValues
        return m?.getOrNull(1)?.toIntOrNull()
    }

    fun isLinkDead(code: Int?): Boolean =
        code == 401 || code == 403 || code == 410

    /**
     * Lower case, bracketed parts such as "(2010)" or "[HD]" removed, every run of other
     * characters than letters and digits turned into one space, then trimmed.
     */
    fun cleanTitleForLookup(title: String): String =
        title.lowercase()
            .replace(Regex("[(\\[][^)\\]]*[)\\]]"), " ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    /**
     * Decodes a URL-encoded title ("%20" escapes, or "+" for spaces when it has none), then
     * collapses whitespace and trims. An undecodable title is kept as it is.
     */
    fun cleanEncodedTitle(title: String): String {
        val encoded = Regex("%[0-9A-Fa-f]{2}").containsMatchIn(title) || (title.contains('+') && !title.contains(' '))
        val decoded = if (encoded) runCatching { java.net.URLDecoder.decode(title, "UTF-8") }.getOrDefault(title) else title
        return decoded.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * True when the record is flagged adult, or its title, categories or description name an
     * adult keyword.
     */
    fun isAdultContent(title: String, categories: String, description: String?, adult: Boolean): Boolean {
        if (adult) return true
        val text = listOf(title, categories, description.orEmpty()).joinToString(" ").lowercase()
        return listOf("hentai", "porn", "xxx", "erotic").any { text.contains(it) }
    }
}
