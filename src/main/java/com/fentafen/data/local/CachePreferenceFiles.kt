@file:JvmName("CachePreferencesKt")

package com.fentafen.data.local

import android.content.Context
import android.content.SharedPreferences
import java.io.File

fun Context.cachePreferences(name: String, mode: Int = Context.MODE_PRIVATE): SharedPreferences {
    val relativePath = "preferences/$name.json"
    val filesFile = File(filesDir, relativePath)
    val cacheFile = File(cacheDir, relativePath)
    // Each files-directory path is resolved only once per process; later calls reuse the recorded
    // target.
    return synchronized(CachePreferences.targets) {
        CachePreferences.targets[filesFile.absolutePath]?.let(CachePreferences.Companion::open) ?: let {
            // Move a copy left in the cache directory over to the files directory.
            if (cacheFile.isFile) runCatching {
                // Copy only when the files copy is missing or older than the cache copy.
                if (!filesFile.isFile || cacheFile.lastModified() > filesFile.lastModified()) {
                    filesFile.parentFile?.mkdirs()
                    cacheFile.copyTo(filesFile, overwrite = true)
                }
                // The cache copy is deleted only once the files copy exists and is not empty.
                if (filesFile.isFile && filesFile.length() > 0) cacheFile.delete()
            }.onFailure { filesFile.delete() }
            // If the move failed, keep using the cache copy; a stale or partly written files copy
            // was dropped above.
            val target = if (filesFile.isFile || !cacheFile.isFile) filesFile else cacheFile
            CachePreferences.targets[filesFile.absolutePath] = target
            CachePreferences.open(target)
        }
    }
}
