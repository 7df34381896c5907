/*
 * Room data access for playlists and their ordered track entries. Room generates the annotated
 * methods, and the two default methods build on them. getOrCreatePlaylist looks a playlist up by
 * name and inserts one only when none exists. appendPlaylistTracks reads the playlist's highest
 * position and numbers the new entries after it. The position column then sets the order returned
 * by playlistTracks and playlistTracksFlow.
 */
package com.fentafen.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    // Playlists

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertPlaylist(playlist: PlaylistEntity): Long

    @Update
    suspend fun updatePlaylist(playlist: PlaylistEntity)

    /**
     * Returns how many rows were deleted, so a missing id yields 0.
     */
    @Query("DELETE FROM ${Playlists.TABLE} WHERE ${Playlists.COLUMN_ID} = :id")
    suspend fun deletePlaylist(id: Long): Int

    @Query("SELECT * FROM ${Playlists.TABLE} ORDER BY ${Playlists.COLUMN_CREATED_AT} DESC")
    suspend fun playlists(): List<PlaylistEntity>

    /**
     * Same query as playlists(), but the Flow emits again whenever Room sees the table change.
     */
    @Query("SELECT * FROM ${Playlists.TABLE} ORDER BY ${Playlists.COLUMN_CREATED_AT} DESC")
    fun playlistsFlow(): Flow<List<PlaylistEntity>>

    @Query("SELECT * FROM ${Playlists.TABLE} WHERE ${Playlists.COLUMN_ID} = :id")
    suspend fun playlistById(id: Long): PlaylistEntity?

    @Query("SELECT ${Playlists.COLUMN_ID} FROM ${Playlists.TABLE} WHERE ${Playlists.COLUMN_NAME} = :name LIMIT 1")
    suspend fun playlistIdByName(name: String): Long?

    // Playlist tracks

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPlaylistTracks(tracks: List<PlaylistTrackEntity>): List<Long>

    @Query(
        "DELETE FROM ${PlaylistTracks.TABLE} " +
            "WHERE ${PlaylistTracks.COLUMN_PLAYLIST_ID} = :playlistId " +
            "AND ${PlaylistTracks.COLUMN_TRACK_ID} = :trackId",
    )
    suspend fun removePlaylistTrack(playlistId: Long, trackId: String): Int

    @Query("DELETE FROM ${PlaylistTracks.TABLE} WHERE ${PlaylistTracks.COLUMN_PLAYLIST_ID} = :playlistId")
    suspend fun clearPlaylistTracks(playlistId: Long): Int

    @Query(
        "SELECT * FROM ${PlaylistTracks.TABLE} " +
            "WHERE ${PlaylistTracks.COLUMN_PLAYLIST_ID} = :playlistId " +
            "ORDER BY ${PlaylistTracks.COLUMN_POSITION} ASC",
    )
    suspend fun playlistTracks(playlistId: Long): List<PlaylistTrackEntity>

    @Query(
        "SELECT * FROM ${PlaylistTracks.TABLE} " +
            "WHERE ${PlaylistTracks.COLUMN_PLAYLIST_ID} = :playlistId " +
            "ORDER BY ${PlaylistTracks.COLUMN_POSITION} ASC",
    )
    fun playlistTracksFlow(playlistId: Long): Flow<List<PlaylistTrackEntity>>

    @Query(
        "SELECT MAX(${PlaylistTracks.COLUMN_POSITION}) FROM ${PlaylistTracks.TABLE} " +
            "WHERE ${PlaylistTracks.COLUMN_PLAYLIST_ID} = :playlistId",
    )
    /**
     * MAX over no rows gives SQL NULL, so a playlist without tracks returns null here.
     */
    suspend fun maxPosition(playlistId: Long): Int?

    @Query("SELECT COUNT(*) FROM ${PlaylistTracks.TABLE} WHERE ${PlaylistTracks.COLUMN_PLAYLIST_ID} = :playlistId")
    suspend fun trackCount(playlistId: Long): Int

    /**
     * If several playlists share a name, LIMIT 1 picks one of them. The created flag tells the
     * caller whether a new row was inserted.
     */
    suspend fun getOrCreatePlaylist(name: String): PlaylistCreationResult {
        val existingId = playlistIdByName(name)
        if (existingId != null) return PlaylistCreationResult(id = existingId, created = false)
        val id = insertPlaylist(PlaylistEntity(name = name))
        return PlaylistCreationResult(id = id, created = true)
    }

    /**
     * Overwrites each entity's playlistId and position, whatever the input held. For example,
     * existing positions 0 to 4 give a max of 4, so three new tracks get 5, 6 and 7. An empty
     * playlist gives null, so numbering starts at -1 + 1 = 0.
     */
    suspend fun appendPlaylistTracks(playlistId: Long, tracks: List<PlaylistTrackEntity>): Int {
        if (tracks.isEmpty()) return 0
        var nextPosition = (maxPosition(playlistId) ?: -1) + 1
        // Skipped rows still consume a position number. This leaves gaps, but the ascending sort
        // order is unaffected.
        val entities = tracks.map { track ->
            track.copy(playlistId = playlistId, position = nextPosition++)
        }
        // -1 marcheaza randurile ignorate la conflict
        return insertPlaylistTracks(entities).count { id -> id != -1L }
    }
}
