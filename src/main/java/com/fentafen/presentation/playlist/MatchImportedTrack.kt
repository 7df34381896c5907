package com.fentafen.presentation.playlist

import android.util.Log
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import java.util.concurrent.CancellationException

/**
 * Find a match for one imported (track, artist) pair, falling back to the track name alone.
 * Returns null on any error other than cancellation, which is rethrown.
 */
suspend fun matchImportedTrack(title: String, artist: String, musicRepository: MusicRepository): Track? {
    return try {
        // Trimming drops the stray space when artist is empty, so "Song " becomes "Song".
        val query = ("$title $artist").trim()
        val results = musicRepository.searchTracks(query)
        results.firstOrNull() ?: musicRepository.searchTracks(title).firstOrNull()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the import stops this search instead of being logged as an
        // unmatched track.
        throw e
    } catch (e: Exception) {
        Log.w("PlaylistImport", "Unable to match an imported track", e)
        null
    }
}
