package com.fentafen.data.repository

import com.fentafen.data.local.db.DownloadState
import com.fentafen.data.local.db.TrackEntity

import java.io.File

internal suspend fun MusicRepositoryImpl.finishEncryptedVaultMigration(
    snapshot: TrackEntity,
    oldPath: String,
    finalFile: File,
    src: File
): Result<Boolean> {
    // The row may have changed under us. Only finalize it while it still
    // points at our encrypted file.
    val current = trackDao.getTrackById(snapshot.id)
    // If the row was deleted or re-pointed meanwhile, it is left untouched, but src is still
    // deleted below.
    if (current != null && current.localFilePath == oldPath) {
        trackDao.updateTrack(
            current.copy(
                localFilePath = finalFile.absolutePath,
                encryptionIv = null,
                downloadState = DownloadState.COMPLETED_OFFLINE
            )
        )
    }
    // A failed or false delete never undoes the row update; the caller sees Result(false) or a
    // failure.
    return runCatching { src.delete() }
}
