/*
 * Returns the stored row with the track's id, or null when none exists.
 */
package com.fentafen.data.repository

import com.fentafen.data.local.db.TrackEntity
import com.fentafen.domain.model.Track

internal suspend fun MusicRepositoryImpl.lookUpCommittedEntity(track: Track): TrackEntity? =
    trackDao.getTrackById(track.id)
