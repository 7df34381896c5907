/*
 * Stores playlists and their track entries in the snapshot held by cacheLibrary.library, which
 * carries the playlists list, the playlistTracks list and a nextId counter. Queries use read,
 * flows use observe, and each mutation goes through change, whose lambda gets the current snapshot
 * and returns a replacement built with copy. Mutating methods put their result in a local variable
 * set inside that lambda and return it once change has run. Both insertPlaylist and
 * getOrCreatePlaylist take new playlist ids from nextId and advance it by one.
 */
package com.fentafen.data.local

import com.fentafen.data.local.db.PlaylistCreationResult
import com.fentafen.data.local.db.PlaylistDao
import com.fentafen.data.local.db.PlaylistEntity
import com.fentafen.data.local.db.PlaylistTrackEntity
import kotlinx.coroutines.flow.Flow

/**
 * [PlaylistDao] pe biblioteca din [CacheLibrary].
 */
internal class CacheLibraryPlaylistDao(private val cacheLibrary: CacheLibrary) : PlaylistDao {

    /**
     * The flow sorts with PlaylistsByCreatedAtDesc while playlists() sorts with
     * PlaylistsComparator, so the two can list playlists in different orders.
     */
    override fun playlistsFlow(): Flow<List<PlaylistEntity>> =
        cacheLibrary.library.observe { it.playlists.sortedWith(PlaylistsByCreatedAtDesc()) }

    override suspend fun playlists(): List<PlaylistEntity> =
        cacheLibrary.library.read { it.playlists.sortedWith(PlaylistsComparator()) }

    override suspend fun playlistById(id: Long): PlaylistEntity? =
        cacheLibrary.library.read { snap -> snap.playlists.firstOrNull { it.id == id } }

    /**
     * The name match ignores case, so "Rock" and "rock" resolve to the first stored playlist with
     * either spelling; getOrCreatePlaylist uses the same rule.
     */
    override suspend fun playlistIdByName(name: String): Long? =
        cacheLibrary.library.read { snap ->
            snap.playlists.firstOrNull { it.name.equals(name, ignoreCase = true) }?.id
        }

    override suspend fun trackCount(playlistId: Long): Int =
        cacheLibrary.library.read { snap -> snap.playlistTracks.count { it.playlistId == playlistId } }

    override suspend fun insertPlaylist(playlist: PlaylistEntity): Long {
        var newId = 0L
        cacheLibrary.library.change { snap ->
            val id = snap.nextId
            newId = id
            // Any id already on the given playlist is replaced by the counter value.
            val updatedPlaylists = snap.playlists + playlist.copy(id = id)
            // With nextId at 5, the playlist is stored with id 5 and nextId becomes 6.
            snap.copy(playlists = updatedPlaylists, nextId = id + 1L)
        }
        return newId
    }

    override suspend fun getOrCreatePlaylist(name: String): PlaylistCreationResult {
        var result = PlaylistCreationResult(0L, false)
        cacheLibrary.library.change { snap ->
            val existing = snap.playlists.firstOrNull { it.name.equals(name, ignoreCase = true) }
            // A matching playlist leaves the snapshot unchanged and reports created as false.
            if (existing != null) {
                result = PlaylistCreationResult(existing.id, false)
                snap
            } else {
                val id = snap.nextId
                result = PlaylistCreationResult(id, true)
                val newList = snap.playlists + PlaylistEntity(id = id, name = name)
                snap.copy(playlists = newList, nextId = id + 1L)
            }
        }
        return result
    }

    override suspend fun updatePlaylist(playlist: PlaylistEntity) {
        // The whole entity is replaced by id; if no playlist has that id, the list is rebuilt with
        // no change.
        cacheLibrary.library.change { snap ->
            snap.copy(
                playlists = snap.playlists.map { if (it.id == playlist.id) playlist else it }
            )
        }
    }

    override suspend fun deletePlaylist(id: Long): Int {
        var removed = 0
        cacheLibrary.library.change { snap ->
            removed = snap.playlists.count { it.id == id }
            snap.copy(
                playlists = snap.playlists.filter { it.id != id },
                playlistTracks = snap.playlistTracks.filter { it.playlistId != id }
            )
        }
        return removed
    }

    override fun playlistTracksFlow(playlistId: Long): Flow<List<PlaylistTrackEntity>> =
        cacheLibrary.library.observe { snap ->
            snap.playlistTracks.filter { it.playlistId == playlistId }
                .sortedWith(PlaylistTracksFlowComparator())
        }

    override suspend fun playlistTracks(playlistId: Long): List<PlaylistTrackEntity> =
        cacheLibrary.library.read { snap ->
            snap.playlistTracks.filter { it.playlistId == playlistId }
                .sortedWith(PlaylistTracksComparator())
        }

    override suspend fun insertPlaylistTracks(tracks: List<PlaylistTrackEntity>): List<Long> {
        val ids = mutableListOf<Long>()
        cacheLibrary.library.change { snap ->
            val current = snap.playlistTracks.toMutableList()
            for (track in tracks) {
                // -1 pentru piesele respinse (playlist inexistent sau duplicat)
                val playlistExists = snap.playlists.any { it.id == track.playlistId }
                if (!playlistExists) {
                    ids.add(-1L)
                    continue
                }
                // Duplicates are checked against current, which holds entries accepted earlier in
                // this batch, so a track repeated in the input gets -1 the second time.
                val duplicate = current.any {
                    it.playlistId == track.playlistId && it.trackId == track.trackId
                }
                if (duplicate) {
                    ids.add(-1L)
                } else {
                    current.add(track)
                    // The value returned is the list size after the add: with 3 entries already
                    // stored across all playlists, the first accepted track yields 4.
                    ids.add(current.size.toLong())
                }
            }
            // Accepted tracks keep the position and playlistId they came with; nothing is
            // renumbered here.
            snap.copy(playlistTracks = current)
        }
        return ids
    }

    override suspend fun appendPlaylistTracks(
        playlistId: Long,
        tracks: List<PlaylistTrackEntity>
    ): Int {
        var inserted = 0
        cacheLibrary.library.change { snap ->
            if (snap.playlists.none { it.id == playlistId }) return@change snap

            val existingTrackIds = snap.playlistTracks
                .filter { it.playlistId == playlistId }
                .map { it.trackId }
                .toSet()

            // Positions 0, 1 and 4 give a start of 5; a playlist with no tracks starts at 0.
            val startPosition = (snap.playlistTracks
                .filter { it.playlistId == playlistId }
                .maxOfOrNull { it.position } ?: -1) + 1

            // distinctBy keeps the first copy of each trackId: for input a, b, a with a already
            // stored, only b is added, at startPosition.
            val toInsert = tracks
                .distinctBy { it.trackId }
                .filter { it.trackId !in existingTrackIds }
                .mapIndexed { index, track ->
                    track.copy(playlistId = playlistId, position = startPosition + index)
                }

            inserted = toInsert.size
            snap.copy(playlistTracks = snap.playlistTracks + toInsert)
        }
        return inserted
    }

    /**
     * Every entry matching both the playlist and the track is removed, and the count of removed
     * entries is returned.
     */
    override suspend fun removePlaylistTrack(playlistId: Long, trackId: String): Int {
        var removed = 0
        cacheLibrary.library.change { snap ->
            val before = snap.playlistTracks.size
            val updated = snap.playlistTracks.filter {
                !(it.playlistId == playlistId && it.trackId == trackId)
            }
            removed = before - updated.size
            snap.copy(playlistTracks = updated)
        }
        return removed
    }

    override suspend fun clearPlaylistTracks(playlistId: Long): Int {
        var removed = 0
        cacheLibrary.library.change { snap ->
            val before = snap.playlistTracks.size
            // Only track entries go; the playlist itself stays.
            val updated = snap.playlistTracks.filter { it.playlistId != playlistId }
            removed = before - updated.size
            snap.copy(playlistTracks = updated)
        }
        return removed
    }

    /**
     * Returns null when the playlist has no tracks, which appendPlaylistTracks treats as -1 when
     * picking its start position.
     */
    override suspend fun maxPosition(playlistId: Long): Int? =
        cacheLibrary.library.read { snap ->
            snap.playlistTracks
                .filter { it.playlistId == playlistId }
                .maxOfOrNull { it.position }
        }
}
