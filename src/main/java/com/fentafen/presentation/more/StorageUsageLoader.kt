/*
 * Computes storage usage with the application context, logging a warning and returning null if the
 * calculation throws.
 */
package com.fentafen.presentation.more

import android.content.Context
import android.util.Log

internal suspend fun loadStorageUsage(context: Context): StorageUsage? {
    return runCatching { calculateStorageUsage(context.applicationContext) }
        .onFailure { Log.w("MoreScreen", "Unable to calculate storage usage", it) }
        .getOrNull()
}
