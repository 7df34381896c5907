/*
 * Caches word-level lyric alignments as JSON in private SharedPreferences, keyed by a SHA-256
 * fingerprint of the track's metadata. Each stored entry has a companion key, made of the access
 * prefix plus its fingerprint, that holds the time it was last read or written. Reads refresh that
 * time and delete entries that fail to parse. Saves first evict the least recently accessed
 * entries so the count stays at the limit. Callers build a fingerprint with buildFingerprint or
 * the top-level function, then pass it to the get and save calls.
 */
package com.fentafen.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.fentafen.data.lyrics.WordAlignmentEngine
import com.fentafen.domain.model.LyricLine
import java.security.MessageDigest
import java.util.Locale

private const val TAG = "WordSyncCache"
private const val ACCESS_PREFIX = "__access__"
private const val MAX_CACHE_ENTRIES = 32
/**
 * An alignment whose UTF-8 JSON is larger than this is not stored at all.
 */
private const val MAX_ENTRY_BYTES = 256 * 1024

class WordSyncCache(
    context: Context,
    cacheName: String = "word_sync_cache_v3",
) {
    private val prefs: SharedPreferences =
        context.applicationContext.cachePreferences(cacheName, Context.MODE_PRIVATE)

    fun buildFingerprint(
        title: String,
        artist: String,
        durationMs: Long,
        stableTrackId: String? = null,
    ): String {
        return buildWordSyncFingerprint(
            title = title,
            artist = artist,
            durationMs = durationMs,
            stableTrackId = stableTrackId,
        )
    }

    fun getCachedAlignment(fingerprint: String): List<LyricLine>? {
        if (fingerprint.isBlank()) return null
        return try {
            val json = prefs.getString(fingerprint, null) ?: return null
            // Updating the time on every hit makes eviction least-recently-used rather than
            // oldest-inserted.
            prefs.edit().putLong(ACCESS_PREFIX + fingerprint, System.currentTimeMillis()).apply()
            WordAlignmentEngine.parseWhisperXJson(json)
        } catch (exception: Exception) {
            Log.w(TAG, "Ignoring an invalid cached word alignment", exception)
            // Both keys are removed, so a corrupt entry is not parsed again and leaves no orphan
            // timestamp.
            prefs.edit()
                .remove(fingerprint)
                .remove(ACCESS_PREFIX + fingerprint)
                .apply()
            null
        }
    }

    fun saveAlignment(
        fingerprint: String,
        lines: List<LyricLine>,
    ) {
        if (fingerprint.isBlank() || lines.isEmpty()) return
        try {
            val json = WordAlignmentEngine.exportToJson(lines)
            if (json.toByteArray(Charsets.UTF_8).size > MAX_ENTRY_BYTES) {
                Log.w(TAG, "Skipping an oversized word-alignment cache entry")
                return
            }
            // Serializes pruning and inserting within this instance, so two concurrent saves
            // cannot both count on the same free slot.
            synchronized(this) {
                pruneForInsert(fingerprint)
                prefs.edit()
                    .putString(fingerprint, json)
                    .putLong(ACCESS_PREFIX + fingerprint, System.currentTimeMillis())
                    .apply()
            }
        } catch (exception: Exception) {
            Log.w(TAG, "Unable to cache a word alignment", exception)
        }
    }

    fun clearCache() {
        prefs.edit().clear().apply()
    }

    // Evicts the least recently accessed entries so the incoming one fits within the limit.
    private fun pruneForInsert(incomingFingerprint: String) {
        val cachedFingerprints = prefs.all.keys
            .asSequence()
            .filterNot { it.startsWith(ACCESS_PREFIX) }
            .filterNot { it == incomingFingerprint }
            .toList()
        // With 32 other entries, 32 - 32 + 1 = 1 is removed, leaving 31 plus the new one.
        val removeCount = (cachedFingerprints.size - MAX_CACHE_ENTRIES + 1).coerceAtLeast(0)
        if (removeCount == 0) return
        val oldestEntries = cachedFingerprints
            .sortedBy { fingerprint -> prefs.getLong(ACCESS_PREFIX + fingerprint, 0L) }
            .take(removeCount)
        val editor = prefs.edit()
        oldestEntries.forEach { fingerprint ->
            editor.remove(fingerprint)
            editor.remove(ACCESS_PREFIX + fingerprint)
        }
        editor.apply()
    }
}

fun buildWordSyncFingerprint(
    title: String,
    artist: String,
    durationMs: Long,
    stableTrackId: String? = null,
): String {
    val normalized = listOf(
        stableTrackId.orEmpty().trim(),
        title.trim().lowercase(Locale.ROOT),
        artist.trim().lowercase(Locale.ROOT),
        (if (durationMs > 0L) durationMs / 1000L else 0L).toString(),
    ).joinToString("\u0000")
    return MessageDigest.getInstance("SHA-256")
        .digest(normalized.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
