/*
 * Persists user state in one private SharedPreferences file. Watch history and the watchlist are
 * stored as Gson-encoded JSON arrays. The offline index and the search cache go through their
 * codecs, and playback, download, notification and VIP settings are plain keys. Every list
 * operation reads the whole stored string, decodes it, changes a copy and writes it back with
 * apply(), so no state is cached in fields and each call sees what was last stored. History and
 * watchlist are kept newest first, and offline entries are addressed by keyFor keys.
 */
package com.drametor.app.data.local

import android.content.Context
import com.google.gson.Gson
import java.util.UUID

// Offline index key: sid for movies, sid#sXeY for episodes
fun keyFor(sid: String, se: String?, ep: String?): String =
    if (!se.isNullOrBlank() && !ep.isNullOrBlank()) "$sid#s${se}e$ep" else sid

class AppDataStore(context: Context) {
    private val prefs = context.getSharedPreferences("drametor_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    // --- History Logic ---
    fun getHistory(): List<HistoryItem> {
        // A missing key and JSON that fails to parse both give an empty list, so a corrupt stored
        // value reads as no history instead of throwing.
        val json = prefs.getString("watch_history", null) ?: return emptyList()
        return try {
            val array = gson.fromJson(json, Array<HistoryItem>::class.java)
            array?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Entries match on sid, se and ep compared exactly, so a null se and an empty se count as
     * different episodes here, unlike keyFor, which treats blank as absent.
     */
    fun saveProgress(sid: String, dp: String, title: String, poster: String, se: String?, ep: String?, positionMs: Long, durationMs: Long) {
        val history = getHistory().toMutableList()
        
        // Remove existing entry for same movie/episode to update its position and move to top
        history.removeAll { it.sid == sid && it.se == se && it.ep == ep }
        
        val newItem = HistoryItem(
            sid = sid,
            dp = dp,
            title = title,
            poster = poster,
            se = se,
            ep = ep,
            positionMs = positionMs,
            durationMs = durationMs
        )
        
        // Inserting at index 0 keeps the list newest first. With 50 stored items and a new episode
        // the list reaches 51, and the trim below drops the oldest one.
        history.add(0, newItem)
        
        // Keep only the most recent 50 items
        val trimmed = if (history.size > 50) history.subList(0, 50) else history
        
        prefs.edit().putString("watch_history", gson.toJson(trimmed)).apply()
    }

    // --- Watchlist Logic ---
    fun getWatchlist(): List<SavedMovie> {
        val json = prefs.getString("watchlist", null) ?: return emptyList()
        return try {
            val array = gson.fromJson(json, Array<SavedMovie>::class.java)
            array?.toList() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun isInWatchlist(sid: String): Boolean {
        return getWatchlist().any { it.sid == sid }
    }

    /**
     * Returns the membership state after the call: false when an entry with this sid was removed,
     * true when the item was added at the front.
     */
    fun toggleWatchlist(item: SavedMovie): Boolean {
        val watchlist = getWatchlist().toMutableList()
        val exists = watchlist.any { it.sid == item.sid }
        if (exists) {
            // removeAll drops every entry sharing the sid, so earlier duplicates are cleared too.
            watchlist.removeAll { it.sid == item.sid }
            prefs.edit().putString("watchlist", gson.toJson(watchlist)).apply()
            return false
        } else {
            watchlist.add(0, item)
            prefs.edit().putString("watchlist", gson.toJson(watchlist)).apply()
            return true
        }
    }

    // --- Playback & Global Settings ---
    fun clearHistory() {
        prefs.edit().remove("watch_history").apply()
    }

    fun showProgressBar(): Boolean = prefs.getBoolean("pl_show_bar", true)
    fun setShowProgressBar(v: Boolean) { prefs.edit().putBoolean("pl_show_bar", v).apply() }

    /**
     * Falls back to "fit" both when the key is unset and when the stored lookup yields null.
     */
    fun videoFitMode(): String = prefs.getString("pl_fit", "fit") ?: "fit"
    fun setVideoFitMode(v: String) { prefs.edit().putString("pl_fit", v).apply() }

    fun doubleTapSeek(): Boolean = prefs.getBoolean("pl_dbl_seek", true)
    fun setDoubleTapSeek(v: Boolean) { prefs.edit().putBoolean("pl_dbl_seek", v).apply() }

    fun autoNextEpisode(): Boolean = prefs.getBoolean("pl_autonext", true)
    fun setAutoNextEpisode(v: Boolean) { prefs.edit().putBoolean("pl_autonext", v).apply() }

    fun wifiOnlyDownloads(): Boolean = prefs.getBoolean("dl_wifi_only", false)
    fun setWifiOnlyDownloads(v: Boolean) { prefs.edit().putBoolean("dl_wifi_only", v).apply() }

    // offline storage index (key = sid | sid#sXeY)
    /** The offline index, read through OfflineMetaCodec. */
    private fun offlineMap(): MutableMap<String, OfflineMeta> =
        OfflineMetaCodec.decodeMap(prefs.getString("offline_index", null)).toMutableMap()

    /**
     * Only the map values are stored, so the keys that rememberOffline builds are not themselves
     * persisted.
     */
    private fun writeOffline(map: Map<String, OfflineMeta>) {
        prefs.edit().putString("offline_index", OfflineMetaCodec.encodeList(map.values)).apply()
    }
    fun rememberOffline(meta: OfflineMeta) {
        // For example, sid "42", se "1", ep "3" gives key "42#s1e3", while a blank se or ep gives
        // just "42". A later entry with the same key replaces the earlier one.
        val m = offlineMap(); m[keyFor(meta.sid, meta.se, meta.ep)] = meta; writeOffline(m)
    }
    fun forgetOffline(sid: String, se: String? = null, ep: String? = null) {
        val m = offlineMap(); val removed = m.remove(keyFor(sid, se, ep))
        // Nothing is written when no entry existed under the key.
        if (removed != null) writeOffline(m)
    }
    fun offlineMeta(sid: String, se: String? = null, ep: String? = null): OfflineMeta? =
        offlineMap()[keyFor(sid, se, ep)]
    /**
     * Matches the movie key "42" and any episode key starting with "42#", but not "420", because
     * the separator is required.
     */
    fun anyOffline(sid: String): Boolean = offlineMap().keys.any { it == sid || it.startsWith("$sid#") }
    fun offlineList(): List<OfflineMeta> = offlineMap().values.toList()
    /**
     * Removes only the stored index string.
     */
    fun clearOffline() { prefs.edit().remove("offline_index").apply() }

    fun isDailyNotificationEnabled(): Boolean = prefs.getBoolean("daily_notification_enabled", true)
    fun setDailyNotificationEnabled(enabled: Boolean) { prefs.edit().putBoolean("daily_notification_enabled", enabled).apply() }

    fun lastDailyNotificationDate(): String = prefs.getString("last_daily_notification_date", "") ?: ""
    fun setLastDailyNotificationDate(date: String) { prefs.edit().putString("last_daily_notification_date", date).apply() }

    fun lastNotifiedSid(): String = prefs.getString("last_notified_sid", "") ?: ""
    fun setLastNotifiedSid(sid: String) { prefs.edit().putString("last_notified_sid", sid).apply() }

    fun lastSeenCustomNotifId(): String = prefs.getString("last_seen_custom_notif_id", "") ?: ""
    fun setLastSeenCustomNotifId(id: String) { prefs.edit().putString("last_seen_custom_notif_id", id).apply() }

    /** Stable per-install id, generated once and stored. */
    fun getDeviceId(): String {
        // A blank stored id counts as missing, so one is generated on the first call. It is a
        // random UUID without hyphens, cut to 16 hex characters and prefixed with "app_", 20
        // characters in all.
        var id = prefs.getString("device_install_id", "") ?: ""
        if (id.isBlank()) {
            id = "app_" + UUID.randomUUID().toString().replace("-", "").take(16)
            prefs.edit().putString("device_install_id", id).apply()
        }
        return id
    }

    /** Cached search results, encoded by SearchCacheCodec. */
    fun searchCache(): List<CachedSearchEntry> = SearchCacheCodec.decodeEntries(prefs.getString("search_cache", null))
    fun setSearchCache(entries: List<CachedSearchEntry>) { prefs.edit().putString("search_cache", SearchCacheCodec.encodeEntries(entries)).apply() }

    fun isVip(): Boolean {
        val until = prefs.getLong("vip_until_ms", 0L)
        // True either while the stored expiry is in the future or while the unlocked flag is set,
        // so a flag set with expiry 0 keeps this true with no time limit.
        return until > System.currentTimeMillis() || prefs.getBoolean("vip_unlocked", false)
    }

    /**
     * Writes both values in one edit. The default untilMs of 0 never counts as a future expiry, so
     * only the flag decides.
     */
    fun setVip(active: Boolean, untilMs: Long = 0L) {
        prefs.edit().putBoolean("vip_unlocked", active).putLong("vip_until_ms", untilMs).apply()
    }

    /** VIP from an account's expiry: active only while [untilMs] is ahead; a past expiry clears it. */
    fun setVipExpiry(untilMs: Long) = setVip(untilMs > System.currentTimeMillis(), untilMs)

    /**
     * Returns the same value as isVip.
     */
    fun isVipActive(): Boolean = isVip()
}
