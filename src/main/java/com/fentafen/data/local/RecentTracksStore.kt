package com.fentafen.data.local

import android.content.Context
import android.content.SharedPreferences
import com.fentafen.domain.model.Track
import com.google.gson.Gson

/**
 * The recently played tracks shown on Home, kept as one JSON entry.
 */
class RecentTracksStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.cachePreferences("recent_tracks", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Empty when nothing is saved or the saved entry no longer parses.
     */
    fun load(): List<Track> =
        prefs.getString(KEY_TRACKS, null)?.let { json ->
            runCatching { gson.fromJson(json, Array<Track>::class.java).toList() }.getOrNull()
        }.orEmpty()

    /**
     * Replaces the whole stored list in the given order; load reads it back as an array in that
     * order.
     */
    fun save(tracks: List<Track>) {
        prefs.edit().putString(KEY_TRACKS, gson.toJson(tracks)).apply()
    }

    private companion object {
        const val KEY_TRACKS = "tracks"
    }
}
