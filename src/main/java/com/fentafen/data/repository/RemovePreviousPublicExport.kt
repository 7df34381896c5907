/*
 * Re-points the track row at finalFile with no IV, sets committed, then deletes the old public
 * export through the content resolver. A throw or a delete count other than one is logged; the
 * returned Result fails only on a throw.
 */
package com.fentafen.data.repository

import android.net.Uri
import android.util.Log

import com.fentafen.data.local.db.TrackEntity

import java.io.File

import kotlin.jvm.internal.Ref

internal suspend fun MusicRepositoryImpl.removePreviousPublicExport(
    current: TrackEntity,
    finalFile: File,
    committed: Ref.BooleanRef,
    uri: Uri
): Result<Unit> {
    // Re-point the DB before removing the old copy.
    trackDao.updateTrack(current.copy(localFilePath = finalFile.absolutePath, encryptionIv = null))
    committed.element = true
    // Never fail over the old copy; report a failed/partial removal instead.
    val removal = runCatching {
        val deleted = context.contentResolver.delete(uri, null, null)
        // A count of zero or above one still returns success; only this warning records it.
        if (deleted != 1) {
            Log.w(
                "MusicRepository",
                "Previous public export could not be removed; delete it manually in Downloads"
            )
        }
    }
    removal.exceptionOrNull()?.let {
        Log.w("MusicRepository", "Could not remove the previous public export", it)
    }
    return removal
}
