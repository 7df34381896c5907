/*
 * Exactly one branch writes to trackDao, and a non-null rollbackEntity takes precedence over the
 * liked flag.
 */
package com.fentafen.data.repository

import com.fentafen.data.local.db.DownloadState
import com.fentafen.data.local.db.TrackEntity
import com.fentafen.domain.model.Track

// Restores the previous row, keeps a liked track as a streaming entry, or drops the committed row.
internal suspend fun MusicRepositoryImpl.finishDownloadTrack(
    rollbackEntity: TrackEntity?,
    track: Track,
    committedEntity: TrackEntity?,
) {
    if (rollbackEntity != null) {
        trackDao.insertTrack(rollbackEntity)
    } else if (track.isLiked) {
        // The rebuilt row keeps the content URI only in the form validatedDeviceContentUri returns
        // from the local path and streaming URL. It is marked STREAMING and liked.
        trackDao.insertTrack(
            TrackEntity(
                track.id,
                track.title,
                track.artist,
                track.album,
                track.albumArtUrl,
                track.durationMs,
                track.streamingUrl,
                validatedDeviceContentUri(
                    track.localFilePath,
                    track.streamingUrl,
                ),
                null,
                DownloadState.STREAMING,
                true,
            ),
        )
    } else {
        // A non-liked track with neither a rollback row nor a committed row leaves the table
        // untouched.
        committedEntity?.let { trackDao.deleteTrack(it) }
    }
}
