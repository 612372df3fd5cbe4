/*
 * Converts a JSON array of offline metadata records into a map and turns a collection of records
 * back into a JSON array. Decoding skips records with a blank sid, cleans the title, turns blank
 * optional strings into null, and keys each record by its sid, se and ep through keyFor. Encoding
 * returns "[]" when Gson throws.
 */
package com.drametor.app.data.local

import com.drametor.app.data.api.ResolveUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object OfflineMetaCodec {

    private val gson     = Gson()
    private val listType = object : TypeToken<List<OfflineMeta>>() {}.type

    fun decodeMap(json: String?): Map<String, OfflineMeta> {
        val out = mutableMapOf<String, OfflineMeta>()
        if (json.isNullOrBlank()) return out
        try {
            val list: List<OfflineMeta>? = gson.fromJson(json, listType)
            list?.forEach { m ->
                val sid = m.sid.orEmpty()
                if (sid.isBlank()) return@forEach
                val clean = m.copy(
                    title       = m.title?.let { ResolveUtil.cleanEncodedTitle(it) }.orBlank(null),
                    se          = m.se.orBlank(null),
                    ep          = m.ep.orBlank(null),
                    poster      = m.poster.orBlank(null),
                    url         = m.url.orBlank(null),
                    fallbackUrl = m.fallbackUrl.orBlank(null),
                    dp          = m.dp.orBlank(null),
                )
                // Records that produce the same key overwrite earlier ones, so the last one in the
                // array wins.
                out[keyFor(clean.sid, clean.se, clean.ep)] = clean
            }
        } catch (_: Exception) {
            // Malformed JSON: keep whatever was decoded so far.
        }
        return out
    }

    fun encodeList(items: Collection<OfflineMeta>): String = try {
        gson.toJson(items.toList())
    } catch (_: Exception) {
        "[]"
    }

    /**
     * Turns null, empty or whitespace-only strings into default; with null as the default, "  "
     * becomes null.
     */
    private fun String?.orBlank(default: String?): String? =
        this?.takeIf { it.isNotBlank() } ?: default
}
