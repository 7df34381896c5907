/*
 * Returns probeRemoteStream's result for the fallback URL unchanged.
 */
package com.fentafen.data.repository

internal suspend fun MusicRepositoryImpl.probeFallbackUrl(fallbackUrl: String): Boolean =
    probeRemoteStream(fallbackUrl)
