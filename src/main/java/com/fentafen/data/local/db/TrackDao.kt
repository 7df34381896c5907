/*
 * Declares reads and writes for library tracks. Each list read is a Flow that screens can observe.
 * Offline and liked rows can also be read once through a suspend call. Search comes in three
 * Flows: all tracks, liked tracks and offline tracks.
 */
package com.fentafen.data.local.db

import kotlinx.coroutines.flow.Flow

/** Library tracks: liked, downloading and offline rows, newest first. */
interface TrackDao {
    fun getAllTracksFlow(): Flow<List<TrackEntity>>

    fun getOfflineTracksFlow(): Flow<List<TrackEntity>>

    suspend fun getOfflineTracks(): List<TrackEntity>

    fun getLikedTracksFlow(): Flow<List<TrackEntity>>

    suspend fun getLikedTracks(): List<TrackEntity>

    fun searchTracksFlow(query: String): Flow<List<TrackEntity>>

    fun searchLikedTracksFlow(query: String): Flow<List<TrackEntity>>

    fun searchOfflineTracksFlow(query: String): Flow<List<TrackEntity>>

    /**
     * The return type is nullable, so callers must handle a missing row before they update or
     * delete it.
     */
    suspend fun getTrackById(id: String): TrackEntity?

    suspend fun updateLikedStatus(id: String, isLiked: Boolean)

    suspend fun clearLikedStatus()

    suspend fun insertTrack(track: TrackEntity)

    suspend fun updateTrack(track: TrackEntity)

    suspend fun deleteTrack(track: TrackEntity)
}
