/*
 * Caches search results as a JSON list of entries, newest first. Stored queries are matched
 * through normalizeKey, and items are sanitized both when they are stored and when they are
 * decoded. lookup and upsert work on a decoded list. upsert returns a new list for encodeEntries
 * to serialize, or the input list when it has nothing to store.
 */
package com.drametor.app.data.local

import com.drametor.app.data.api.ResolveUtil
import com.drametor.app.data.model.MovieItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Search response cache: normalized query keys, TTL lookup and a capped
 * entry list, serialized as JSON with Gson.
 */
object SearchCacheCodec {

    /**
     * 86,400,000 ms, which is one day. With this default, lookup treats an entry as expired once
     * it is older than that.
     */
    const val DEFAULT_TTL_MS = 24 * 60 * 60 * 1000L
    /**
     * Caps the number of entries upsert keeps, and the new entry counts toward it.
     */
    private const val MAX_ENTRIES = 20

    private val gson     = Gson()
    private val listType = object : TypeToken<List<CachedSearchEntry>>() {}.type

    /**
     * Trims, lowercases and collapses each run of whitespace into one space. For example, "  Star
     * WARS " becomes "star wars".
     */
    fun normalizeKey(query: String): String =
        query.trim().lowercase().replace(Regex("\\s+"), " ")

    /** Drop blank-SID rows and de-duplicate SIDs while preserving order. */
    fun sanitizeItems(items: List<MovieItem>): List<MovieItem> =
        items
            .filter { !it.sid.isNullOrBlank() }
            .distinctBy { it.sid }
            .map { m ->
                m.copy(
                    sid          = m.sid.orEmpty(),
                    dp           = m.dp.orEmpty().ifBlank { "movies/${m.sid}" },
                    title        = ResolveUtil.cleanEncodedTitle(m.title.orEmpty()).ifBlank { "Untitled" },
                    year         = m.year.orEmpty(),
                    rating       = m.rating.orEmpty(),
                    poster       = m.poster.orEmpty(),
                    genre        = m.genre.orEmpty(),
                    country      = m.country.orEmpty(),
                    vj           = m.vj.orEmpty(),
                    desc         = m.desc.orEmpty(),
                    videoUrl     = m.videoUrl.orEmpty(),
                    platform     = m.platform.orEmpty(),
                    url          = m.url.orEmpty(),
                    genreTags    = m.genreTags?.filter { !it.isNullOrBlank() }?.map { it.orEmpty() }.orEmpty(),
                    totalEpisodes = if (m.totalEpisodes < 0) 0 else m.totalEpisodes,
                    provider      = m.provider.orEmpty(),
                    providerLabel = m.providerLabel.orEmpty(),
                )
            }

    /**
     * Decodes stored entries, sanitizing their items and normalizing keys;
     * entries with a blank key or no items are dropped.
     */
    fun decodeEntries(json: String?): List<CachedSearchEntry> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val list: List<CachedSearchEntry>? = gson.fromJson(json, listType)
            list?.mapNotNull { entry ->
                val clean = sanitizeItems(entry.items)
                // An entry with a blank key falls back to its query, normalized in the same way
                // lookup and upsert normalize theirs.
                val key = normalizeKey(entry.key.ifBlank { entry.query })
                if (key.isNotBlank() && clean.isNotEmpty()) {
                    val query = entry.query.trim()
                    // A blank query is replaced by the key, so no decoded entry has an empty
                    // query.
                    entry.copy(key = key, query = query.ifBlank { key }, items = clean)
                } else {
                    null
                }
            } ?: emptyList()
        } catch (_: Exception) {
            // A malformed document yields no entries at all.
            emptyList()
        }
    }

    fun encodeEntries(entries: List<CachedSearchEntry>): String = try {
        gson.toJson(entries)
    } catch (_: Exception) {
        "[]"
    }

    /**
     * Cached items for [query], or null when the key is blank, no entry
     * matches, the entry is expired (ttlMs > 0 and stale), or its items are empty.
     */
    fun lookup(
        entries: List<CachedSearchEntry>,
        query: String,
        now: Long = System.currentTimeMillis(),
        ttlMs: Long = DEFAULT_TTL_MS,
    ): List<MovieItem>? {
        val key = normalizeKey(query)
        if (key.isBlank()) return null
        // The first match wins. Because upsert puts the new entry first and drops other entries
        // with the same key, this is the most recent one.
        val entry = entries.firstOrNull { normalizeKey(it.key.ifBlank { it.query }) == key }
            ?: return null
        // The comparison is strict. With the default TTL, an entry cached at time t is still
        // returned at t + 86,400,000 and expires one millisecond later. A ttlMs of zero or less
        // disables expiry.
        if (ttlMs > 0 && now - entry.cachedAt > ttlMs) return null
        // ifEmpty is inline, so this return leaves lookup itself.
        entry.items.ifEmpty { return null }
        return entry.items
    }

    /**
     * Insert/replace the entry for [query]. Items sanitized + capped to 24;
     * older entries for other keys are kept until the list reaches [maxEntries].
     * Order: `[newEntry, ...retained]`.
     * Empty/blank after sanitize → unchanged.
     */
    fun upsert(
        entries: List<CachedSearchEntry>,
        query: String,
        items: List<MovieItem>,
        now: Long = System.currentTimeMillis(),
        maxEntries: Int = MAX_ENTRIES,
    ): List<CachedSearchEntry> {
        val key = normalizeKey(query)
        val clean = sanitizeItems(items)
        // When there is nothing to store, the same list instance comes back unchanged.
        if (key.isBlank() || clean.isEmpty()) return entries

        // Only the first 24 sanitized items are stored, counted after de-duplication by sid.
        val newEntry = CachedSearchEntry(
            key      = key,
            query    = query.trim(),
            items    = clean.take(24),
            cachedAt = now,
        )
        val result = ArrayList<CachedSearchEntry>(entries.size + 1)
        result.add(newEntry)
        for (entry in entries) {
            // Existing entries with the same normalized key are skipped, so the new entry replaces
            // them.
            if (normalizeKey(entry.key.ifBlank { entry.query }) != key) result.add(entry)
            // The size check runs after each add. For example, with maxEntries 20 and 30 entries
            // for other keys, the result holds the new entry plus the first 19 of them.
            if (result.size >= maxEntries) break
        }
        return result
    }
}
