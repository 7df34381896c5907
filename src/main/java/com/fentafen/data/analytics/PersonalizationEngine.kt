package com.fentafen.data.analytics

import android.content.Context
import com.fentafen.data.local.cachePreferences
import com.fentafen.data.local.db.HistoryDao
import com.fentafen.domain.model.Track
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private const val PREFS = "personalization"
private const val KEY_SAVED = "saved_tracks"
private const val MAX_SAVED = 300
private const val HISTORY_WINDOW = 200
private const val MIN_SIGNALS = 5
private const val SAVE_WEIGHT = 3

/**
 * Builds the listener's taste from the play history and the tracks saved to playlists. Each save
 * is kept, newest first, in a small preference file and weighs more than a play.
 */
class PersonalizationEngine(
    context: Context,
    private val historyDao: HistoryDao,
) {
    private val prefs = context.applicationContext.cachePreferences(PREFS)
    private val gson = Gson()
    private val trackListType = object : TypeToken<List<Track>>() {}.type
    private val artistSeparators = Regex("""(?i)\s*[,&]\s*|\s+(?:feat|ft)\.?\s+""")

    /** Records every occurrence in [tracks], so a track saved twice counts twice. */
    @Synchronized
    fun recordSavedTracks(tracks: List<Track>) {
        if (tracks.isEmpty()) return
        val saved = (tracks.asReversed() + savedTracks()).take(MAX_SAVED)
        prefs.edit().putString(KEY_SAVED, gson.toJson(saved, trackListType)).apply()
    }

    /**
     * Artists and tracks ranked by plays (one per track in the recent history) plus saves; with fewer
     * than five distinct tracks the profile carries no artists or queries.
     */
    suspend fun getPersonalizedTasteProfile(): PersonalizedTasteProfile {
        val plays = historyDao.getRecentHistory(HISTORY_WINDOW)
        val saved = savedTracks()
        val artistWeights = LinkedHashMap<String, Int>()
        val trackWeights = LinkedHashMap<String, Pair<String, Int>>()
        fun add(id: String, title: String, artist: String, weight: Int) {
            primaryArtist(artist)?.let { artistWeights[it] = (artistWeights[it] ?: 0) + weight }
            val query = listOf(title, primaryArtist(artist).orEmpty()).filter { it.isNotBlank() }.joinToString(" ")
            if (query.isNotBlank()) trackWeights[id] = query to ((trackWeights[id]?.second ?: 0) + weight)
        }
        plays.forEach { add(it.trackId, it.title, it.artist, 1) }
        saved.forEach { add(it.id, it.title, it.artist, SAVE_WEIGHT) }

        val hasSufficientHistory = (plays.map { it.trackId } + saved.map { it.id }).distinct().size >= MIN_SIGNALS
        // Most saved first; ties keep the newest save first.
        val favoriteTracks = saved.groupBy { it.id }.values.sortedByDescending { it.size }.map { it.first() }.take(20)
        if (!hasSufficientHistory) {
            return PersonalizedTasteProfile(false, emptyList(), favoriteTracks, emptyList())
        }
        return PersonalizedTasteProfile(
            hasSufficientHistory = true,
            topArtists = artistWeights.entries.sortedByDescending { it.value }.take(5).map { it.key },
            favoriteTracks = favoriteTracks,
            recommendationQueries = trackWeights.values.sortedByDescending { it.second }.take(3)
                .map { "songs like ${it.first}" }
        )
    }

    private fun savedTracks(): List<Track> = runCatching {
        prefs.getString(KEY_SAVED, null)?.let { gson.fromJson<List<Track>>(it, trackListType) }
    }.getOrNull().orEmpty()

    // "A feat. B" and "A, B" both count for A only.
    private fun primaryArtist(artist: String): String? =
        artist.split(artistSeparators).firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
}
