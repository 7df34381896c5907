/*
 * Measures local storage on the IO dispatcher: every file under the cache directory, plus the
 * local files of the first offline-track list the repository's flow emits.
 */
package com.fentafen.presentation.more

import android.content.Context
import com.fentafen.FentaFenApplication
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Sizes the cache folder and the offline copies of the library's downloaded tracks. */
internal suspend fun calculateStorageUsage(context: Context): StorageUsage = withContext(Dispatchers.IO) {
    val offline = FentaFenApplication.dependencies.musicRepository.getOfflineTracks().first()
    // A track without a local path adds 0 bytes, and File.length also gives 0 for a file that no
    // longer exists.
    StorageUsage(
        cacheBytes = context.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() },
        offlineBytes = offline.sumOf { track -> track.localFilePath?.let { File(it).length() } ?: 0L },
        offlineTrackCount = offline.size,
    )
}
