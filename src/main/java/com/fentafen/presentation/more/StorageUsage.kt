/*
 * Holds the cache size and offline download size in bytes, plus the offline track count.
 */
package com.fentafen.presentation.more

internal data class StorageUsage(
    val cacheBytes: Long,
    val offlineBytes: Long,
    val offlineTrackCount: Int,
)
