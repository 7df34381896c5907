/*
 * Suspend wrapper that passes the index straight to prefetchAround.
 */
package com.fentafen.data.player

internal suspend fun MusicPlayerManager.prefetchAroundIndex(idx: Int) {
    prefetchAround(idx)
}
