/*
 * Adds up the byte sizes of completed downloads from two places: on Android Q and later,
 * MediaStore entries under Download/FentaFen/, and on every version, files in the app's private
 * offline directory.
 */
package com.fentafen.presentation.library

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import java.io.File

internal class DownloadSizeCalculator(private val context: Context) {
    fun calculate(): Long {
        // Skip directories and unfinished downloads
        val completedFile: (File) -> Boolean = { file ->
            file.isFile && !file.name.endsWith(".part")
        }

        var total = 0L
        // MediaStore.Downloads needs API 29, so older devices count only the offline directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val collection = MediaStore.Downloads.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY
                )
                // Matches only finished entries (IS_PENDING = 0) whose relative path equals that
                // folder exactly, so subfolders are left out.
                context.contentResolver.query(
                    collection,
                    arrayOf(MediaStore.Downloads.SIZE),
                    "${MediaStore.Downloads.RELATIVE_PATH} = ? AND ${MediaStore.Downloads.IS_PENDING} = 0",
                    arrayOf("Download/FentaFen/"),
                    null
                )?.use { cursor ->
                    val sizeCol = cursor.getColumnIndex(MediaStore.Downloads.SIZE)
                    while (cursor.moveToNext()) {
                        // Rows with a null size are skipped, and negative sizes count as zero.
                        if (sizeCol >= 0 && !cursor.isNull(sizeCol)) {
                            total += cursor.getLong(sizeCol).coerceAtLeast(0L)
                        }
                    }
                }
            } catch (error: Throwable) {
                // A failure keeps whatever was already summed and moves on to the offline files.
                Log.w("LibraryScreen", "Unable to inspect MediaStore downloads", error)
            }
        }

        // A missing directory gives no files, and a file whose length cannot be read adds zero.
        File(context.filesDir, "offline")
            .listFiles(completedFile)
            .orEmpty()
            .forEach { file -> total += runCatching { file.length() }.getOrDefault(0L) }

        return total
    }
}
