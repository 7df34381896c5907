/*
 * Forwards only the snapshot's id and oldPath to resetDeadOfflineRow.
 */
package com.fentafen.data.repository

import com.fentafen.data.local.db.TrackEntity

internal suspend fun MusicRepositoryImpl.resetDeadOfflineEntry(
    snapshot: TrackEntity,
    oldPath: String
) {
    resetDeadOfflineRow(snapshot.id, oldPath)
}
