/*
 * Wraps the playlist and history DAOs so callers can read live Flows of playlists, tracks and
 * listening history, and can write without blocking the main thread. Playlist writes are suspend
 * functions that switch to Dispatchers.IO and return whatever the DAO returns. History writes are
 * fire-and-forget launches on appScope that log and swallow any exception. After a playlist
 * insert, saved tracks also go to the optional personalization engine. History rows become Track
 * objects through toHistoryItem, which rebuilds a MediaStore URI from the device track id.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.analytics.PersonalizationEngine
import com.fentafen.data.local.db.HistoryDao
import com.fentafen.data.local.db.HistoryEntryEntity
import com.fentafen.data.local.db.PlaylistDao
import com.fentafen.data.local.db.PlaylistEntity
import com.fentafen.data.local.db.PlaylistTrackEntity
import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LocalLibraryManager(
    private val playlistDao: PlaylistDao,
    private val historyDao: HistoryDao,
    private val personalizationEngine: PersonalizationEngine? = null,
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    val playlists: Flow<List<PlaylistEntity>> = playlistDao.playlistsFlow()

    /**
     * Only the track is kept here and playedAt is dropped, whereas fullHistory keeps both.
     */
    val recentHistory: Flow<List<Track>> = historyDao.recentFlow().map { entities ->
        entities.map { it.toHistoryItem().track }
    }

    val fullHistory: Flow<List<HistoryItem>> = historyDao.fullHistoryFlow().map { entities ->
        entities.map { it.toHistoryItem() }
    }

    val historyCount: Flow<Int> = historyDao.distinctCountFlow()

    fun playlistTracks(playlistId: Long): Flow<List<Track>> =
        playlistDao.playlistTracksFlow(playlistId).map { entities ->
            entities.map { it.toTrack() }
        }

    /**
     * A blank or whitespace-only name is stored as "New Playlist". The result is the id that
     * insertPlaylist returns.
     */
    suspend fun createPlaylist(name: String): Long = withContext(Dispatchers.IO) {
        playlistDao.insertPlaylist(
            PlaylistEntity(name = name.trim().ifBlank { "New Playlist" })
        )
    }

    suspend fun getOrCreatePlaylist(name: String): Long = withContext(Dispatchers.IO) {
        playlistDao.getOrCreatePlaylist(name.trim().ifBlank { "New Playlist" }).id
    }

    suspend fun renamePlaylist(playlistId: Long, newName: String) = withContext(Dispatchers.IO) {
        // An unknown id returns null and writes nothing. A blank new name keeps the current name,
        // so the row is still updated but unchanged.
        val playlist = playlistDao.playlistById(playlistId) ?: return@withContext null
        playlistDao.updatePlaylist(playlist.copy(name = newName.trim().ifBlank { playlist.name }))
    }

    suspend fun deletePlaylist(playlistId: Long) = withContext(Dispatchers.IO) {
        playlistDao.deletePlaylist(playlistId)
    }

    suspend fun addTrackToPlaylist(playlistId: Long, track: Track) = withContext(Dispatchers.IO) {
        playlistDao.appendPlaylistTracks(playlistId, listOf(track.toPlaylistTrack(playlistId)))
        personalizationEngine?.recordSavedTracks(listOf(track))
    }

    /**
     * An empty list returns before any DAO or engine call.
     */
    suspend fun addTracksToPlaylist(playlistId: Long, tracks: List<Track>): Unit = withContext(Dispatchers.IO) {
        if (tracks.isEmpty()) return@withContext
        // Only the first occurrence of each track id is stored
        playlistDao.appendPlaylistTracks(playlistId, tracks.distinctBy { it.id }.map { it.toPlaylistTrack(playlistId) })
        // The engine receives the full list, duplicates included, unlike the deduplicated list
        // that was stored.
        personalizationEngine?.recordSavedTracks(tracks)
    }

    suspend fun removeTrackFromPlaylist(playlistId: Long, trackId: String) = withContext(Dispatchers.IO) {
        playlistDao.removePlaylistTrack(playlistId, trackId)
    }

    suspend fun getAllPlaylistsWithTracks(): List<Pair<String, List<Track>>> = withContext(Dispatchers.IO) {
        // Runs one playlistTracks query per playlist, pairing each name with its tracks in the
        // order playlists() returns them.
        playlistDao.playlists().map { playlist ->
            playlist.name to playlistDao.playlistTracks(playlist.id).map { it.toTrack() }
        }
    }

    suspend fun getRecentHistoryTracks(limit: Int = 200): List<Track> = withContext(Dispatchers.IO) {
        historyDao.getRecentHistory(limit).map { it.toHistoryItem().track }
    }

    suspend fun getRecentHistoryItems(limit: Int = 200): List<HistoryItem> = withContext(Dispatchers.IO) {
        historyDao.getRecentHistory(limit).map { it.toHistoryItem() }
    }

    /**
     * Returns at once. Insert and trim run in sequence inside one coroutine, so trim runs after
     * the new row exists. If insert throws, trim is skipped and the error is only logged.
     */
    fun recordHistory(track: Track) {
        appScope.launch {
            try {
                historyDao.insert(track.toHistoryEntry())
                historyDao.trim()
            } catch (e: Exception) {
                Log.e(TAG, "Unable to record listening history", e)
            }
        }
    }

    fun clearHistory() {
        appScope.launch {
            try {
                historyDao.clear()
            } catch (e: Exception) {
                Log.e(TAG, "Unable to clear listening history", e)
            }
        }
    }

    /**
     * Every row is built with position 0, so this side passes no ordering to the DAO.
     */
    private fun Track.toPlaylistTrack(playlistId: Long) = PlaylistTrackEntity(
        playlistId = playlistId,
        trackId = id,
        position = 0,
        title = title,
        artist = artist,
        album = album,
        albumArtUrl = albumArtUrl,
        durationMs = durationMs,
        streamingUrl = streamingUrl
    )

    private fun Track.toHistoryEntry() = HistoryEntryEntity(
        trackId = id,
        title = title,
        artist = artist,
        albumArtUrl = albumArtUrl,
        durationMs = durationMs
    )

    /**
     * Ids without the device prefix give a null URI, which leaves both streamingUrl and
     * localFilePath null. Album is always empty and isLiked is always false.
     */
    private fun HistoryEntryEntity.toHistoryItem(): HistoryItem {
        val uri = mediaStoreUriFromDeviceTrackId(trackId)
        return HistoryItem(
            track = Track(
                id = trackId,
                title = title,
                artist = artist,
                album = "",
                albumArtUrl = albumArtUrl,
                durationMs = durationMs,
                streamingUrl = uri,
                localFilePath = uri,
                isDownloaded = false,
                encryptionIv = null,
                isLiked = false
            ),
            playedAt = playedAt
        )
    }

    data class HistoryItem(
        val track: Track,
        val playedAt: Long
    )

    private companion object {
        const val TAG = "LocalLibraryManager"
    }
}

// Maps "device_<volume>_<id>" (or "device_<id>" for the external volume) to a MediaStore audio URI.
internal fun mediaStoreUriFromDeviceTrackId(trackId: String): String? {
    if (!trackId.startsWith("device_")) return null
    val raw = trackId.removePrefix("device_")
    val lastUnderscore = raw.lastIndexOf('_')
    // Example: "device_external_primary_42" gives raw "external_primary_42". Splitting at the last
    // underscore yields volume "external_primary" and id 42. "device_42" has no underscore and
    // falls back to "external". A raw value starting with "_" keeps the whole string as the id,
    // which then fails to parse and returns null.
    val volume = if (lastUnderscore > 0) raw.substring(0, lastUnderscore) else "external"
    val mediaId = (if (lastUnderscore > 0) raw.substring(lastUnderscore + 1) else raw).toLongOrNull() ?: return null
    // The volume is limited to letters, digits, '_' and '-' before it is placed into the URI path.
    if (volume.isBlank() || volume.any { !it.isLetterOrDigit() && it != '_' && it != '-' }) return null
    return "content://media/$volume/audio/media/$mediaId"
}
