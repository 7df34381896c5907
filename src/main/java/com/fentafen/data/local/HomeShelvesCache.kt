package com.fentafen.data.local

import android.content.Context
import android.content.SharedPreferences
import com.fentafen.domain.model.Track
import com.google.gson.Gson

/**
 * The last loaded Home shelves, kept as one JSON entry so a cold start can show them before the
 * network answers.
 */
class HomeShelvesCache(context: Context) {
    /**
     * Every field has a default, so Kotlin gives the class a no-argument constructor. An entry
     * saved without some field still parses, and that field takes its default.
     */
    data class CachedShelves(
        val spotlightTrack: Track? = null,
        val quickPicks: List<Track> = emptyList(),
        val trending: List<Track> = emptyList(),
        val forYouRecommendations: List<Track> = emptyList(),
        val newReleasesRanked: List<Track> = emptyList(),
        val livePerformances: List<Track> = emptyList(),
        val savedAt: Long = System.currentTimeMillis(),
    )

    private val prefs: SharedPreferences =
        context.applicationContext.cachePreferences("home_shelves", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Null when nothing is saved or the saved entry no longer parses.
     */
    fun load(): CachedShelves? =
        prefs.getString(KEY_SHELVES, null)?.let { json ->
            runCatching { gson.fromJson(json, CachedShelves::class.java) }.getOrNull()
        }

    fun save(snapshot: CachedShelves) {
        // apply() writes to disk in the background, but a load() right after it already sees the
        // new entry.
        prefs.edit().putString(KEY_SHELVES, gson.toJson(snapshot)).apply()
    }

    /**
     * No saved shelves count as stale.
     */
    fun isStale(maxAgeMs: Long): Boolean {
        val saved = load() ?: return true
        // For example, savedAt 10_000 with maxAgeMs 5_000 turns stale once the clock passes
        // 15_000.
        return System.currentTimeMillis() - saved.savedAt > maxAgeMs
    }

    private companion object {
        const val KEY_SHELVES = "shelves"
    }
}
