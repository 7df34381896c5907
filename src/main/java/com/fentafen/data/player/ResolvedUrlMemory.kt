package com.fentafen.data.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Remembers resolved http(s) stream URLs per track id in SharedPreferences so they can be reused
 * across app processes. Each entry is stored as "storedAt \n url" and is treated as a miss once it
 * is older than [TTL_MS]. Any failure falls back to a miss.
 */
internal object ResolvedUrlMemory {
    private const val PREFS = "cyro_resolved_urls"
    private const val KEY_PREFIX = "u:"
    // 25 minutes.
    private const val TTL_MS = 25 * 60 * 1000L
    private const val MAX_ENTRIES = 80
    private const val TAG = "ResolvedUrlMemory"

    /**
     * Volatile makes the double-checked init visible to other threads without locking every read.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                // The application context is used so the cached store never keeps a shorter-lived
                // context alive.
                prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            }
        }
    }

    /** Returns the remembered URL for [trackId], or an empty string when absent, expired or invalid. */
    fun get(trackId: String): String {
        if (trackId.isBlank()) return ""
        val store = prefs ?: return ""
        val record = try {
            store.getString(KEY_PREFIX + trackId, null)
        } catch (error: Exception) {
            Log.d(TAG, "Unable to read a remembered URL", error)
            return ""
        } ?: return ""
        val separator = record.indexOf('\n')
        // A separator at index 0 means no timestamp, so the record is treated as corrupt and
        // deleted.
        if (separator <= 0) {
            remove(trackId)
            return ""
        }
        // This value is the time the URL was stored; expiry is that time plus
        // TTL_MS.
        val storedAt = record.substring(0, separator).toLongOrNull() ?: run {
            remove(trackId)
            return ""
        }
        val url = record.substring(separator + 1)
        if (url.isBlank() || System.currentTimeMillis() - storedAt > TTL_MS) {
            remove(trackId)
            return ""
        }
        // Only http(s) URLs are ever handed out; anything else is dropped from the store.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            remove(trackId)
            return ""
        }
        return url
    }

    fun put(trackId: String, url: String) {
        if (trackId.isBlank() || url.isBlank()) return
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        val store = prefs ?: return
        try {
            val now = System.currentTimeMillis()
            val editor = store.edit()
                .putString(KEY_PREFIX + trackId, "$now\n$url")
            // Once the cap is reached, expired entries are dropped in the same edit.
            if (store.all.size >= MAX_ENTRIES) {
                pruneInto(editor)
            }
            editor.apply()
        } catch (error: Exception) {
            Log.d(TAG, "Unable to remember a resolved URL", error)
        }
    }

    fun remove(trackId: String) {
        if (trackId.isBlank()) return
        val store = prefs ?: return
        try {
            store.edit().remove(KEY_PREFIX + trackId).apply()
        } catch (error: Exception) {
            Log.d(TAG, "Unable to forget a resolved URL", error)
        }
    }

    private fun pruneInto(editor: SharedPreferences.Editor) {
        val store = prefs ?: return
        val now = System.currentTimeMillis()
        for ((key, value) in store.all) {
            if (!key.startsWith(KEY_PREFIX)) continue
            // Values that don't parse count as stored at time 0 and are always pruned.
            val storedAt = (value as? String)?.substringBefore('\n')?.toLongOrNull() ?: 0L
            if (now - storedAt > TTL_MS) {
                editor.remove(key)
            }
        }
    }
}
